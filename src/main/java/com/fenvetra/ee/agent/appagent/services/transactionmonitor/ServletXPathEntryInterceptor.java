/*
 * Extends a servlet entry point name with values that XPath selects from XML held in the
 * intercepted call's return value. Only end tracking is enabled, which is where the return value
 * is available. matchEntryPoint keeps only servlet entry points and passes the rule's XPath
 * configs to evaluateXPathConfigs. For each config, evaluateXPathConfigs reads an XML string from
 * a field of the return value, parses it with external entity loading turned off, evaluates the
 * expression and appends any non-empty result to the name. It returns null for missing XML, for a
 * required expression with no result, for any exception, and when nothing was appended.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ServletXPathEntryInterceptor extends TransactionEntryPointInterceptor {
    private static final int interceptorId;
    private static final Logger logger;

    private static final String name;
    private static final String description;
    private static final String[] strings;

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected boolean isEndTrackingEnabled() {
        return true;
    }

    @Override
    protected boolean isBeginTrackingEnabled() {
        return false;
    }

    @Override
    protected boolean wantsParameters() {
        // Parameters are not requested because the XML comes from the return value.
        return false;
    }

    @Override
    protected String matchEntryPoint(Object obj, String className,
                                     String methodName, Object[] params, Object returnValue,
                                     int obtId, TransactionEntryPointType transactionEntryPointType,
                                     IMatchPointRule matchPointRule, String potentialEntryName,
                                     boolean continuation, TransactionContext4 tc) {
        // Any entry point type other than SERVLET produces no name from this interceptor.
        if (transactionEntryPointType != TransactionEntryPointType.SERVLET){
            return null;
        }

        // Without a return value there is no XML to read.
        if (returnValue == null) {
            return null;
        }

        if(logger.isDebugEnabled()) {
            logger.debug(strings[2] + transactionEntryPointType + "" 
                + strings[1] + potentialEntryName + "");
        }

        // The cast expects a ServletMatchRule for servlet entry points; any other rule type would
        // throw ClassCastException here.
        ServletMatchRule matchPoint = (ServletMatchRule) matchPointRule;

        XPathExpressionConfig[] namespaceFilters = matchPoint.getXpathExpressionConfig();

        if(logger.isDebugEnabled()) {
            logger.debug(strings[0] + returnValue);
        }

        return evaluateXPathConfigs(returnValue, namespaceFilters, potentialEntryName);
    }

    /**
     * Returns potentialEntryName with each non-empty XPath result appended in config order, with
     * no separator, or null. Example: for /order with configs yielding A and then an empty result
     * from an optional config, the result is /orderA. If that second config were required, the
     * result would be null. namespaceFilters must not be null, because the loop dereferences it.
     */
    private String evaluateXPathConfigs(Object r, XPathExpressionConfig[] namespaceFilters, String potentialEntryName) {
	    boolean c = AgentFlags.loopExitFlag;
        // A new XPath object is made for each call. XPath instances are not thread-safe, so one
        // shared across request threads would need locking.
        XPathFactory xpf = XPathFactory.newInstance();
        XPath p = xpf.newXPath();
        StringBuilder entryName = new StringBuilder();
        entryName.append(potentialEntryName);
        boolean isDebugEnabled = logger.isDebugEnabled();

        for (XPathExpressionConfig nsf : namespaceFilters) {
            try {
                if (isDebugEnabled){
                    logger.debug(strings[3] + nsf.getExpression() + "");
                }

                XPathExpression xpe = p.compile(nsf.getExpression());
                // The field named at index 9 is read again for each config and parsed anew, so
                // each expression runs against its own document.
                String xml = (String) ReflectionUtil.readString(r, strings[9]);
                if (isDebugEnabled) logger.debug(strings[5] + xml);
                if (xml == null)
                    return null;
                // getBytes uses the platform default charset, and the parser decodes these bytes
                // from them.
                ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
                // parse without resolving external entities before evaluating the expression
                Document document = newDocumentBuilder().parse(new InputSource(bais));
                // evaluate without a result type returns the string value of the match, which is
                // empty when nothing matches.
                String retVal = xpe.evaluate(document);
                if (isDebugEnabled)
                    logger.debug(strings[8] + retVal + "");
                String toAppend;
                // An empty result appends nothing and leaves toAppend null, so a required config
                // can be told apart from one that found a value.
                if (!StringUtils.isEmpty(retVal)) {
                    toAppend = "" + retVal;
                    entryName.append(toAppend);
                }else{
                    toAppend = null;
                }

                if ((toAppend == null || c) && (!nsf.isOptional())) {
                    if (isDebugEnabled)
                        logger.debug(strings[4] + xpe +"");
                    return null;
                }

            }
            catch(Exception ex) {
                // Any failure while compiling, reading, parsing or evaluating is logged at debug
                // level and returns null, so no extended name is produced.
                logger.debug(strings[6], ex);
                return null;
            }
            if (c){
                break;
            }
        }
        // Null is returned when no value was appended, so the original name is never returned as
        // if XPath had changed it.
        if (!potentialEntryName.equals(entryName.toString())) {
            if (isDebugEnabled)
                logger.debug(strings[7] + potentialEntryName + strings[10] + entryName.toString());
            return entryName.toString();
        }
        return null;
    }

    /**
     * A new factory and builder are made for every document. Namespace awareness is on, and
     * external general entities, parameter entities and external DTD loading are switched off
     * before the builder is created.
     */
    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
        disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        return factory.newDocumentBuilder();
    }

    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            // A parser that lacks one of these features still builds; only that one setting is
            // skipped.
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException ex) {
            // the parser does not support this feature; its default stays
        }
    }

    /**
     * The name of the interceptor.
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * The description of the interceptor.
     * @return
     */
    public String getDescription() {
        return description;
    }

    /**
     * Only a single-character input gets an extra XOR with 0x26 before xorDecode; longer inputs
     * pass through unchanged.
     */
    private static char[] toCharArrayXor(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x26);
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys picked by its index modulo 5, then
     * interns the result.
     */
    private static String xorDecode(char[] cs) {
        char[] curr_chars = cs;
        char c;
int length = curr_chars.length;
int i = 0;
while(length > i){c = curr_chars[i];
switch(i % 5){
case 0: 
curr_chars[i] = (char) (c ^ 83);
break;
case 1: 
curr_chars[i] = (char) (c ^ 71);
break;
case 2: 
curr_chars[i] = (char) (c ^ 58);
break;
case 3: 
curr_chars[i] = (char) (c ^ 82);
break;
default: 
curr_chars[i] = (char) (c ^ 38);
}
i++;
}
return new String(curr_chars).intern();}

    static {
        // Index 9 is the field name passed to ReflectionUtil.readString; the other entries feed
        // the debug messages.
        String[] decoded = new String[11];
        decoded[0] = xorDecode(toCharArrayXor(""));
        decoded[1] = xorDecode(toCharArrayXor(""));
        decoded[2] = xorDecode(toCharArrayXor(""));
        decoded[3] = xorDecode(toCharArrayXor(""));
        decoded[4] = xorDecode(toCharArrayXor(""));
        decoded[5] = xorDecode(toCharArrayXor(""));
        decoded[6] = xorDecode(toCharArrayXor(""));
        decoded[7] = xorDecode(toCharArrayXor(""));
        decoded[8] = xorDecode(toCharArrayXor(""));
        decoded[9] = xorDecode(toCharArrayXor(""));
        decoded[10] = xorDecode(toCharArrayXor(""));
        strings = decoded;

        // The id is the ordinal of the DOM4JXPathEvaluator registry entry, so it shifts if that
        // enum is reordered.
        interceptorId = FastInterceptorClassRegistry.Id.DOM4JXPathEvaluator.ordinal();

        logger = Logger.getLogger(xorDecode(toCharArrayXor("")));

        name = xorDecode(toCharArrayXor(""));
        description = xorDecode(toCharArrayXor(""));

    }
}
