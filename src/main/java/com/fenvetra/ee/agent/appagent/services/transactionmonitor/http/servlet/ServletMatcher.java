package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RuleNameProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISuffixScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ExclusionNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ExclusionRuleSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.BooleanHolder;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Matches the current servlet request to the match rule defined for that
 * particular servlet's business transaction.
 */
public class ServletMatcher implements MatchPointMatcher,RuleNameProvider
{
    private static final Logger log;
    private static boolean debugEnabled;
    private static boolean traceEnabled;

    private final ExclusionNaming uriIgnoreFilter;  // a filter to match incoming uri's to ignore
    private final ExclusionRuleSet namingEngine;    // used to discover names associated with incoming servlet requests

    
    private TransactionMonitor transactionContext = null;
    
	static 
	{
		log = Logger.getLogger(decodeString(prepareChars("")));
	    debugEnabled = log.isDebugEnabled();
	    traceEnabled = log.isTraceEnabled();
	}

    public ServletMatcher(TransactionMonitor transactionContext)
    {
        this.transactionContext = transactionContext;
        uriIgnoreFilter = new ExclusionNaming(transactionContext);
        namingEngine = new ExclusionRuleSet(transactionContext);
    }
	
	public ServletMatcher(TransactionMonitor transactionContext, ExclusionNaming uriIgnoreFilter, ExclusionRuleSet namingEngine) {
		this.transactionContext = transactionContext;
		this.uriIgnoreFilter = uriIgnoreFilter;
		this.namingEngine = namingEngine;

	}
	
	public boolean matches(TransactionContext4 context, IMatchPointRule matchRule, String className, boolean isEntry) 
	{
		return matchesRequest((HttpRequestData) context, (ServletMatchRule) matchRule, className);
	}
	
    /**
     * Checks the incoming request against every condition of the servlet match rule.
     *
     * When the rule has a property condition or a configuration that needs a buffered call, the match is
     * registered with the servlet entry point and false is returned.
     *
     * @param requestData
     * @param servletRule
     * @param servletEntryPoint
     * @return true if the incoming <code>RequestData</code> matches the rule.
     */
    public boolean matchesRequest(HttpRequestData requestData, ServletMatchRule servletRule, String servletEntryPoint)
    {
      // always check debug and trace enabled, the log level can change while the agent is running.
        debugEnabled = log.isDebugEnabled();
        traceEnabled = log.isTraceEnabled();
        
        BooleanHolder somethingConfigured = new BooleanHolder(false);
        try
        {
            // exclude based on the uri exclusion filter.
            if(uriIgnoreFilter.isExcluded(requestData.getRequestUri())){
                return false;
            }

            if(checkClassName(requestData,servletRule,somethingConfigured)==false){
                return false;
            }
            if(checkServletName(requestData,servletRule,somethingConfigured)==false){
                return false;
            }
            if(checkUri(requestData,servletRule,somethingConfigured)==false){
                return false;
            }
            if(checkHttpMethod(requestData,servletRule,somethingConfigured)==false){
                return false;
            }
            if(checkHost(requestData,servletRule,somethingConfigured)==false){
                return false;
            }
            if(checkPort(requestData,servletRule,somethingConfigured)==false){
                return false;
            }
            if(checkParameters(requestData,servletRule,somethingConfigured)==false){
                return false;
            }
            if(checkCookies(requestData,servletRule,somethingConfigured)==false){
                return false;
            }
            if(checkHeaders(requestData,servletRule,somethingConfigured)==false){
                return false;
            }

            // the request matches all the conditions, but at least one condition has to be configured.
            if (!somethingConfigured.get()) {
                return false;
            }

            boolean hasExplicitPropertyConditionConfig   = checkPropertyCondition(requestData,servletRule);
            boolean hasConfigRequiringBufferedCall       = shouldTrace(servletRule);

            if( (hasExplicitPropertyConditionConfig==true) || (hasConfigRequiringBufferedCall==true) ) {
                if(requestData.getRequest() != null) {
                    ServletEntryPoint.startTransactionWithRequest(this.transactionContext, servletRule, servletEntryPoint, hasExplicitPropertyConditionConfig,requestData);

                    if(AgentFlags.flowControl != 0) {
                        ServletEntryPoint.startTransaction(transactionContext, servletRule, servletEntryPoint, hasExplicitPropertyConditionConfig);
                    }
                } else {
                    ServletEntryPoint.startTransaction(transactionContext, servletRule, servletEntryPoint, hasExplicitPropertyConditionConfig);
                }
                
                // return false so that the request is not matched here; the registered match takes over.
                if (debugEnabled) {

                    if (servletRule.getXmlJavaBindingConfig() != null) {
                        log.debug(encodedStrings[8]+servletRule.getXmlJavaBindingConfig());
                    }
                    if (servletRule.getXpathExpressionConfig() != null) {
                        log.debug(encodedStrings[10]+ CollectionUtil.toDebugString(servletRule.getXpathExpressionConfig()));
                    }
                    if (servletRule.getMethodSplitConfig() != null) {
                        log.debug(encodedStrings[7]+ servletRule.getMethodSplitConfig());
                    }
                }
                return false;
            }

        } catch (Exception exc) {
            if (debugEnabled) {
                log.debug(encodedStrings[9],exc);
            }
            return false;
        }

        // if we get this far, then at least one parameter was correct.
        return somethingConfigured.get();

    }
    
    
    
    /**
     * Builds the transaction name for a servlet request from the properties of the rule.
     *
     * @param context          the request data
     * @param rule             the servlet match rule
     * @param className        the class name of the entry point
     * @param checkQueue       passed on to the naming engine
     * @return the name of this transaction, or null if the rule has no properties.
     */
    public String buildRuleName(TransactionContext4 context, IMatchPointRule rule, String className, BooleanHolder checkQueue) {
        HttpRequestData requestData    = (HttpRequestData) context;
        ServletMatchRule servletRule     = (ServletMatchRule) rule;
        if (!(servletRule.getRuleProperties() == null || servletRule.getRuleProperties().length == 0)) {
            Map<String, String> propertiesMap = NameValuePair.convertNameValuePairsToMap(servletRule.getRuleProperties());
            return namingEngine.buildName(requestData,className,true,propertiesMap,checkQueue);
        }
        return null;
    }

    // ----------- PRIVATE HELPER METHODS -----------------

    /**
     * Checks if the incoming class name matches that specified by the match rule.
     *  
     * @param requestData
     * @param servletRule
     * @param somethingConfigured
     * 
     * @return false if there is an attempt to match the classname and it fails.
     */
    private boolean checkClassName(HttpRequestData requestData, ServletMatchRule servletRule, BooleanHolder somethingConfigured) {
        // part I: match on the class name
        if (servletRule.getClassName() != null) {
            
            if (!servletRule.getClassName().matchString(requestData.getClassName())) {
                if(traceEnabled)
                    log.trace(encodedStrings[6]+ servletRule.getClassName()+encodedStrings[3]+requestData.getClassName());
                return false;
            }
            
            // a configured condition matched
            somethingConfigured.set(true);

            if(traceEnabled)
                log.trace(encodedStrings[5]+requestData.getClassName());

            TransactionMonitorAgentService.getInstance().getSnapshotService().registerCallType(requestData.getClassName(), CallType.SERVLET, encodedStrings[4]+requestData.getDisplayName());
        }

        return true;
    }

    /**
     * Checks if the incoming servletname matches that specified by the match rule.
     * 
     * @param requestData
     * @param servletRule
     * @param somethingConfigured
     * 
     * @return false if there is an attempt to match the servletname and it fails.
     */
    private boolean checkServletName(HttpRequestData requestData, ServletMatchRule servletRule, BooleanHolder somethingConfigured) {
        // part II: match on the servlet name
        if(servletRule.getServletName()!=null){

            if(debugEnabled)
                log.debug(encodedStrings[29]+servletRule.getServletName().getMatchPattern()+encodedStrings[24]+requestData.getDisplayName());
            if(!servletRule.getServletName().matchString(requestData.getDisplayName())) {
                if(debugEnabled)
                    log.debug(encodedStrings[28]+servletRule.getServletName().getMatchPattern());

                return false;
            }

            // a configured condition matched
            somethingConfigured.set(true);
            if(debugEnabled)
                log.debug(encodedStrings[30]+requestData.getDisplayName());
        }
        
        return true;
    }

    /**
     * Checks if the incoming url matches that specified by the match rule.
     * 
     * @param requestData
     * @param servletRule
     * @param somethingConfigured
     * 
     * @return false if there is an attempt to match the uri and it fails.
     */
    private boolean checkUri(HttpRequestData requestData, ServletMatchRule servletRule, BooleanHolder somethingConfigured) {
        // part III: match on the uri
        if(servletRule.getUri()!=null){

            if(debugEnabled)
                log.debug(encodedStrings[26]+servletRule.getUri().getMatchPattern()+encodedStrings[24]+requestData.getRequestUri());

            if(!servletRule.getUri().matchString(requestData.getRequestUri())) {
                if(debugEnabled)
                    log.debug(encodedStrings[27]+servletRule.getUri().getMatchPattern());
                
                return false;
            }

            // a configured condition matched
            somethingConfigured.set(true);
            if(debugEnabled)
                log.debug(encodedStrings[25]+requestData.getRequestUri());
        }
        return true;
    }

    /**
     * Checks if the incoming http method matches that specified by the match rule.
     * 
     * @param requestData
     * @param servletRule
     * @param somethingConfigured
     * 
     * @return false if there is an attempt to match the http-method and it fails.
     */
    private boolean checkHttpMethod(HttpRequestData requestData, ServletMatchRule servletRule, BooleanHolder somethingConfigured) {
        // part IV: match on the http-method
        if (servletRule.getHttpMethod() != null) {
            // retrieve the request method and match the string
            String httpMethod = StringUtils.upperCase(requestData.getHttpMethod());
            
            if (!servletRule.getHttpMethod().toString().equals(httpMethod)) {
                if(debugEnabled)
                    log.debug(encodedStrings[1]+ httpMethod);

               return false;
            }
            
            // register that a valid parameter for this servlet was identified
            somethingConfigured.set(true);   
            if(debugEnabled)
                log.debug(encodedStrings[2]+ httpMethod);
        }

        return true;
    }
    
    /**
     * Checks if the incoming host name matches that specified by the match rule.
     * 
     * @param requestData
     * @param servletRule
     * @param somethingConfigured
     * 
     * @return false if there is an attempt to match the host and it fails.
     */
    private boolean checkHost(HttpRequestData requestData, ServletMatchRule servletRule, BooleanHolder somethingConfigured) {
        // part V: match the host
        if(servletRule.getHost()!=null){

            if(debugEnabled)
                log.debug(encodedStrings[34]+requestData.getServerName()+""+servletRule.getHost());

            if(!servletRule.getHost().matchString(requestData.getServerName())) {
                
                return false;
            }

            // a configured condition matched
            somethingConfigured.set(true);
        }

        return true;
    }
    
    /**
     * Checks if the incoming port number matches that specified by the match rule.
     * 
     * @param requestData
     * @param servletRule
     * @param somethingConfigured
     * 
     * @return false if there is an attempt to match the port number and it fails.
     */
    private boolean checkPort(HttpRequestData requestData, ServletMatchRule servletRule, BooleanHolder somethingConfigured) {
         // matching part VI: port number
        if(servletRule.getPort()!=null){

            if(debugEnabled)
                log.debug(encodedStrings[0]+ requestData.getServerPort() + ""+servletRule.getPort());

            if(!servletRule.getPort().matchString(String.valueOf(requestData.getServerPort()))) {

                return false;
            }

            // a configured condition matched
            somethingConfigured.set(true);
        }
        
        return true;
    }
    
    /**
     * Checks if the incoming request parameters match those specified by the match rule.
     * 
     * @param requestData
     * @param servletRule
     * @param somethingConfigured
     * 
     * @return false if there is an attempt to match the parameters and it fails.
     */
    private boolean checkParameters(HttpRequestData requestData, ServletMatchRule servletRule, BooleanHolder somethingConfigured) {
        // part VII: all configured parameters have to match one-by-one

        boolean hayToStack = false;
        if (servletRule.getParameters() != null && servletRule.getParameters().length > 0) {

            for (HTTPParameterMatchData param : servletRule.getParameters()) {
                boolean matchedParam = false;

                if(debugEnabled)
                    log.debug(encodedStrings[11] + param.getMatchType());

                String[] testValues = requestData.getParameterValues(param.getName().getMatchPattern());

                switch (param.getMatchType()) {

                    case CHECK_FOR_EXISTENCE:
                        if (testValues != null) {

                            if(debugEnabled)
                                log.debug(encodedStrings[22]+ param.getName() + encodedStrings[15] + param.getName().getMatchPattern());

                            matchedParam = true;
                            break;
                        } else {
                            break;
                        }
                    case CHECK_FOR_NON_EXISTENCE:

                        if (testValues != null) {

                            if(debugEnabled)
                                log.debug(encodedStrings[23]+ param.getName() + encodedStrings[15] + param.getName().getMatchPattern());

                            matchedParam = true;
                        }
                        break;
                    case COMPARE_VALUE:

                        if (testValues != null) {

                            // any of the request's values matching the configured value counts as a match
                            if (matchesAnyValue(param.getValue(), testValues)) {
                                if(debugEnabled)
                                    log.debug(encodedStrings[21]+ param.getName() + encodedStrings[13] + param.getName().getMatchPattern() + "" + param.getValue()+encodedStrings[16]+testValues);

                                matchedParam = true;
                            }
                        }
                        break;
                    default:
                        break;
                }

                // interpret result
                if (param.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE) {
                    if (matchedParam) {
                        hayToStack = true;
                        break;
                    }
                }

                if ((param.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE) || (param.getMatchType() == ParameterMatchType.COMPARE_VALUE)) {
                    if (!matchedParam) {
                        hayToStack = true;
                        break;
                    }
                }
            }

            if (hayToStack) {
                return false;
            }

            // part VII: every param is a go if we got this far
            somethingConfigured.set(true);
        }
        
        return true;
    }
    
    /**
     * Checks if the incoming request headers match those specified by the match rule.
     * 
     * @param requestData
     * @param servletRule
     * @param somethingConfigured
     * 
     * @return false if there is an attempt to match the header and it fails.
     */
    private boolean checkHeaders(HttpRequestData requestData, ServletMatchRule servletRule, BooleanHolder somethingConfigured) {
     boolean hayToStack = false;

                                         if (servletRule.getHeaders() != null && servletRule.getHeaders().length > 0) {
                                             
                                             for (HTTPParameterMatchData header : servletRule.getHeaders()) {
                                                 boolean matchedParam = false;

                                        if(debugEnabled)
                                             log.debug(encodedStrings[11] + header.getMatchType());

                                                 String testValue = requestData.getHeader(header.getName().getMatchPattern());

                                                 switch (header.getMatchType()) {

                                                     case CHECK_FOR_EXISTENCE:
                                                         if (testValue != null) {

                                            if(debugEnabled)
                                                 log.debug(encodedStrings[17] + header.getName() + encodedStrings[15] + header.getName().getMatchPattern());
                                                             matchedParam = true;
                                                             break;
                                                         } else {
                                                             break;
                                                         }

                                                     case CHECK_FOR_NON_EXISTENCE:
                                                         if (testValue != null) {

                                            if(debugEnabled)
                                                 log.debug(encodedStrings[14]+ header.getName() + encodedStrings[15] + header.getName().getMatchPattern());
                                                             matchedParam = true;
                                                         }
                                                         break;

                                                     case COMPARE_VALUE:
                                                         if (testValue != null) {
                                                             if (matchesSingleValue(header.getValue(), testValue)) {

                                                    if(debugEnabled)
                                                         log.debug(encodedStrings[12]+ header.getName() + encodedStrings[13] + header.getName().getMatchPattern() + "" + header.getValue()+encodedStrings[16]+testValue);
                                                                 matchedParam = true;
                                                             }
                                                         }
                                                         break;
                                                     default:
                                                         break;
                                                 }

                                                 // interpret result
                                                 if (header.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE) {
                                                     if (matchedParam) {
                                                         hayToStack = true;
                                                         break;
                                                     }
                                                 }

                                                 if ((header.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE) || (header.getMatchType() == ParameterMatchType.COMPARE_VALUE)) {
                                                     if (!matchedParam) {
                                                         hayToStack = true;
                                                         break;
                                                     }
                                                 }
                                             }

                                             if (hayToStack) {
                                                 return false;
                                             }

                                             // every header is a go if we got this far
                                             somethingConfigured.set(true);
                                         }
        
           return true;
    }

    /**
     * Checks if the incoming cookies matches that specified by the match rule.
     * 
     * @param requestData
     * @param servletRule
     * @param somethingConfigured
     * 
     * @return false if there is an attempt to match the cookies and it fails.
     */
    public boolean  checkCookies(HttpRequestData requestData,ServletMatchRule servletRule, BooleanHolder somethingConfigured) {
        // matching part IX: check all cookies
        CookieMatchData[] cookieData = servletRule.getCookies();
        if (cookieData != null &&
                cookieData.length > 0) {

            List<RequestDetails> cookies = requestData.getCookies();

            if (cookies != null  &&
                    cookies.size() >= cookieData.length) {
                
                for (CookieMatchData cookieDatum : cookieData) {
                    boolean matchedCookie = false;

                    // check every received cookie against the configured cookie until one matches
                    for (Iterator<RequestDetails> it = cookies.iterator(); !matchedCookie && it.hasNext();) {
                        RequestDetails incomingCookie = it.next();
                        
                        switch (cookieDatum.getMatchType()) {
                            case CHECK_FOR_EXISTENCE:
                                
                                if (matchesValue(cookieDatum.getName(), incomingCookie.getClassName())) {
                                    matchedCookie = true;
            						break;
                                } else {
                                    break;
                                }
                            case CHECK_FOR_NON_EXISTENCE:
                                
                                if (matchesValue(cookieDatum.getName(), incomingCookie.getClassName())) {
                                    matchedCookie = true;
            						break;
            					}
                                break;
                            case COMPARE_VALUE:

                                
                                if (cookieDatum.getName().getMatchPattern().equals(incomingCookie.getClassName())) {
                            if (matchesValue(cookieDatum.getValue(), incomingCookie.getMethodName())) {
                                        matchedCookie = true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                    }

                    if (cookieDatum.getMatchType() == ParameterMatchType.CHECK_FOR_NON_EXISTENCE) {
                        //interpret results - ignore real values, they don't apply to non_existence_checks
                        if (matchedCookie) {
                            return false;
                        }
                    }
                    
                    if ((cookieDatum.getMatchType() == ParameterMatchType.CHECK_FOR_EXISTENCE) ||
                            (cookieDatum.getMatchType() == ParameterMatchType.COMPARE_VALUE)) {
                        //interpret results
                        if (!matchedCookie) {
                            return false;
                        }
                    }

                }

                
                if (AgentFlags.flowControl != 0) {
                    return false;
                }
                somethingConfigured.set(true);
            } else {

                // fewer cookies were received than configured, so the rule can't match.
                return false;
            }
        }

      return true;
  }

    /**
     * Compares the test string to the string inside the <code>StringMatch</code> object.
     *
     *
     * @param d              the <code>StringMatch</code> object
     * @param s              the <code>String</code>
     * @return true if the <code>String</code> matches the <code>StringMatch</code>
     */
    private boolean matchesValue(StringMatch d, String s) {

        if (d != null) {
            if (d.matchString(s)){
                return true;
            }
        }

        return false;
    }

    /**
     * Matches a string against each member of a list of <code>String</code> objects.
     *
     *
     * @param matchPattern   the pattern we're trying to match
     * @param candidateStringArray array of strings to compare against
     * @return true if there's a match
     */
    private boolean matchesAnyValue(StringMatch matchPattern, String[] candidateStringArray) {
        if (matchPattern == null) {
            return false;
        }

        for (String candidateMatch : candidateStringArray) {
            if (matchPattern.matchString(candidateMatch)) {

                if(debugEnabled)
                    log.debug(encodedStrings[20]+ candidateMatch+ encodedStrings[19]+ StringUtils.arrayToString(candidateStringArray));

                return true;
            }
        }
        // no matches found
        return false;
    }

    /**
     * Match the StringMatch with a test string
     *
     * @param matchPattern
     * @param candidateMatch
     *
     * @return true if matched
     */
    private boolean matchesSingleValue(StringMatch matchPattern, String candidateMatch) {
        boolean match = false;
        if (matchPattern == null) {
            return false;
        }

        if (matchPattern.matchString(candidateMatch)) {

            if(debugEnabled)
                log.debug(encodedStrings[20]+ candidateMatch+ encodedStrings[19]+ candidateMatch);

            match = true;
        }

        return match;
    }


    /**
     * Determines whether the rule's properties make a property condition apply to this request.
     *
     * When the property condition is forced by the transaction services, the request is flagged and false is returned.
     * Otherwise, for a matching request method, the first pair of configured naming properties is checked: it counts
     * as a condition when its scheme is a parameter value and the request has no such parameter yet.
     *
     * @param requestData
     * @param servletRule
     * @return true if a property condition applies to this request
     */
    private boolean checkPropertyCondition(HttpRequestData requestData, ServletMatchRule servletRule) {
        boolean hasExplicitPropertyConditionConfig = false;

        if (transactionContext == null) {
            transactionContext = TransactionMonitorAgentService.getInstance();
        }
        if( !transactionContext.isPropertyConditionForced()) {
            if(!requestData.getHttpMethod().equals(encodedStrings[32])){
                return hasExplicitPropertyConditionConfig;
            }
            NameValuePair[] ruleProperties = servletRule.getRuleProperties();

            if (ruleProperties != null) {
                String propertyKey = null,
                		propertyValue = null;
                for (NameValuePair propertyBag : ruleProperties) {
                    if (propertyBag.getName().equals(encodedStrings[31])) {
                        propertyKey = propertyBag.getValue();
                    } else if (propertyBag.getName().equals(encodedStrings[33])){
                        propertyValue =propertyBag.getValue();
                    }
                    if(propertyKey != null && propertyValue != null){
                        if(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.NamingSchemeResolver.resolve(propertyKey)
                                	==URISuffixScheme.PARAM_VALUE
                                && requestData.getStringProperty(propertyValue) == null
                                && !requestData.isConsumed()){
                            hasExplicitPropertyConditionConfig = true;
                        }
                        break;
                    }
                }
            }
            return hasExplicitPropertyConditionConfig;
        }

        requestData.setEnabled(true);
        return hasExplicitPropertyConditionConfig;
    }
    
    
    /**
     * Checks whether the rule's configuration needs the request to be traced:
     * a method split configuration or an xpath / xml binding configuration on a uri rule.
     */
     protected boolean shouldTrace(ServletMatchRule servletRule) {
        if (transactionContext == null) {
            transactionContext = TransactionMonitorAgentService.getInstance();
        }

        if (servletRule.getUri() != null) {

            //start: split by method case
            if (servletRule.getMethodSplitConfig() != null) {

                MethodTransactionSplitConfig methodSplitConfig = servletRule.getMethodSplitConfig();

                if (encodedStrings[18].equals(methodSplitConfig.getClassName())) {
                	return transactionContext.isMethodSplitTracingEnabled();
                    
                } else {

                    return true;
                }

            }

            else if (servletRule.getXpathExpressionConfig() != null || servletRule.getXmlJavaBindingConfig() != null) {

                if(transactionContext.isXmlPayloadTracingEnabled()){
                    return true;
                }

            }
        }
        return false;

    }


    // ------------------------------------ string table decoding ------------------------------------
	
	private static char[] prepareChars(String str) {
		char chars[] = str.toCharArray();
		if (chars.length == 1) chars[0] ^= 0x54;
		return chars;
	}
	
	// XOR-decodes the characters with a repeating five-value key
	private static String decodeString(char [] chars){
		int len = chars.length;
		for (int i = 0 ; i < len ; i++) {
			switch(i % 5) {
			case 0: chars[i] ^= (char)0x43; break;
			case 1: chars[i] ^= (char)0x62; break;
			case 2: chars[i] ^= (char)0x34; break;
			case 3: chars[i] ^= (char)0x4E; break;
			default: chars[i] ^= (char)0x54; break;
			}
		}

		return new String(chars).intern();	
	}

	private static final String [] encodedStrings = {
		/* [0] */ decodeString(prepareChars("")),
		/* [1] */ decodeString(prepareChars("")),
		/* [2] */ decodeString(prepareChars("")),
		/* [3] */ decodeString(prepareChars("")),	
		/* [4] */ decodeString(prepareChars("")),	
		/* [5] */ decodeString(prepareChars("")),
		/* [6] */ decodeString(prepareChars("")),
		/* [7] */ decodeString(prepareChars("")),
		/* [8] */ decodeString(prepareChars("")),
		/* [9] */ decodeString(prepareChars("")),
		/* [10] */ decodeString(prepareChars("")),
		/* [11] */ decodeString(prepareChars("")),
		/* [12] */ decodeString(prepareChars("")),
		/* [13] */ decodeString(prepareChars("")),
		/* [14] */ decodeString(prepareChars("")),
		/* [15] */ decodeString(prepareChars("")),
		/* [16] */ decodeString(prepareChars("")),
		/* [17] */ decodeString(prepareChars("")),
		/* [18] */ decodeString(prepareChars("")),
		/* [19] */ decodeString(prepareChars("")),
		/* [20] */ decodeString(prepareChars("")),
		/* [21] */ decodeString(prepareChars("")),
		/* [22] */ decodeString(prepareChars("")),
		/* [23] */ decodeString(prepareChars("")),
		/* [24] */ decodeString(prepareChars("")),
		/* [25] */ decodeString(prepareChars("")),
		/* [26] */ decodeString(prepareChars("")),
		/* [27] */ decodeString(prepareChars("")),
		/* [28] */ decodeString(prepareChars("")),
		/* [29] */ decodeString(prepareChars("")),
		/* [30] */ decodeString(prepareChars("")),
		/* [31] */ decodeString(prepareChars("")),
		/* [32] */ decodeString(prepareChars("")),
		/* [33] */ decodeString(prepareChars("")),
		/* [34] */ decodeString(prepareChars(""))

	};
}
