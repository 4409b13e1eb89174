/*
 * Describes a JMS send or receive as an exit call, so the transaction monitor can name the JMS
 * backend it reaches. setExitCallConfig installs a shared static ExitCallManager built from the
 * discovery definitions. createExitCallInfo reads that policy to pick a backend definition and
 * build the call info. In default-only mode it uses the first definition and the raw destination
 * name plus vendor. Otherwise it selects a definition and keeps it in definition2, and
 * getIdentifyingProperties and buildDisplayName then read it, so they depend on createExitCallInfo
 * having run first on the same instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An API for additional information about Jms exit call.
 * 
 */
public class JmsExitCall extends BaseExitCall
{
    /**
     * Per-instance logger. The static strings table is filled at class load, before any instance
     * exists, so reading it here works even though it is declared further down.
     */
    Logger logger = Logger.getLogger(strings[0]);
    
    /**
     * The JMS message context that supplies destination name, type and vendor. Only the first
     * constructor checks it for null, and the other methods read it without a check.
     */
    protected ExitCallContext jmsDetails = null;
    
    private String resolvedName;

    /**
     * Set only by the non-default path of createExitCallInfo. It stays null in default-only mode
     * or when that method fails before selecting a definition.
     */
    private BackendDiscovery definition2 = null;

    public JmsExitCall(MethodExecutionEnvironment env, ExitCallContext context)
    {
        super(env);
        this.jmsDetails = context;
        if (context != null) {
            // Passes the context's own current destination name back through its update method.
            // This is skipped when no context is given.
            context.updateDestinationName(context.getDestinationName());
        }
    }

    /**
     * @param context
     */
    public JmsExitCall(ExitCallContext context)
    {
        // Uses BaseExitCall's no-argument constructor, so no execution environment is supplied
        // here, unlike the two-argument constructor.
        this.jmsDetails = context;    
    }


    public static void setExitCallConfig(List<BackendDiscovery> disList, boolean bci) {
        // Replaces the shared policy for every instance. The field is volatile, so threads that
        // read it later see the new manager.
        exitCallPolicy = new ExitCallManager(bci, disList, matchesDefinitions(disList, ExitPointRegistry.getJmsHandler()));
    }

    @Override
    public boolean isEnabled() {
        return exitCallPolicy.isEnabled();
    }

    @Override
    public String getRuntimeValue(ExitCallKey varString, ExitCall extractor, Object target)
    {
        String value;
        // Answers one of three match variables from the context, compared by name against
        // strings[3], strings[2] and strings[5]. An empty value falls back to strings[7], and any
        // other name is logged and raises IllegalStateException.
        if (varString.getName().equals(strings[3])) {
            value = jmsDetails.getDestinationName();
            if (!StringUtils.isEmpty(value)) {
                return value;
            } else {
                return strings[7];    
            }
        } else if (varString.getName().equals(strings[2])) {
            value = jmsDetails.getDestinationType().toString();
            if (!StringUtils.isEmpty(value)) {
                return value;
            } else {
                return strings[7];
            }            
        } else if (varString.getName().equals(strings[5])) {
            value = jmsDetails.getVendor();
            if (!StringUtils.isEmpty(value)) {
                return value;
            } else {
                return strings[7];
            }            
        }
        logger.debug(strings[6] + varString.getName());
        throw new IllegalStateException(strings[4] + varString.getName() + strings[1]);
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public ExitCallInfo createExitCallInfo()
    {
    
        try {
            ExitCall exitCall = TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall();
            // The target is the destination name followed directly by the vendor. For example,
            // "orders" and "V" give "ordersV".
            String identifier = jmsDetails.getDestinationName() + jmsDetails.getVendor();
            exitCall.setTarget(identifier);
            // With no definitions configured there is nothing to map the call onto, so the method
            // warns and returns null.
            if (exitCallPolicy.getDefinitions() == null || exitCallPolicy.getDefinitions().isEmpty()) {
                logger.warn(strings[12] + exitCall.getType().name());
                return null;
            }
            
            // Default-only mode takes the first definition and uses the concatenated identifier as
            // it is.
            if (exitCallPolicy.isDefaultOnly()) {
                exitCall.setBackendDefinition(exitCallPolicy.getDefinitions().get(0));
                return buildExitCallInfo(identifier);
            }
            
            // The array is sized to the JMS handler's match-variable count. The same array is
            // passed to selectDefinition and then to buildIdentifier.
            String[] matchVars = new String[ExitPointRegistry.getJmsHandler().getMatchVariables().length];
            definition2 = selectDefinition(exitCallPolicy.getDefinitions(), matchVars, exitCall, environment.getInvokedObject());
            resolvedName = buildIdentifier(definition2, matchVars, exitCall, environment.getInvokedObject());
            exitCall.setBackendDefinition(definition2);
            return buildExitCallInfo(resolvedName);
        } catch (Exception e) {
            logger.error(strings[11], e);
        }
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }


    
    /**
     * Keys passed to formatDisplayName. propertyValues has the same length and holds only nulls.
     */
    private static final String[] propertyKeys;
    private static final String[] propertyValues;
    /**
     * Holds AbstractExitCallInterceptor.defaultState until setExitCallConfig replaces it.
     */
    private static volatile ExitCallManager exitCallPolicy = AbstractExitCallInterceptor.defaultState;
    /**
     * Thirteen texts built at class load by the two helpers below. Index 0 names the logger,
     * indexes 1 to 7 are used in getRuntimeValue, and 8 to 12 appear in log or exception messages.
     */
    private static final String[] strings = {
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars(""))
    };
    static {
        // One entry from the helpers, then the VENDOR, DESTINATION_NAME and DESTINATION_TYPE
        // constant names, in that order.
        String[] proStrs = new String[]{
                xorCharsToString(stringToXorChars("")),
                JMSExitCallConstants.VENDOR.name(),
                JMSExitCallConstants.DESTINATION_NAME.name(),
                JMSExitCallConstants.DESTINATION_TYPE.name()
        };
        
        propertyKeys = proStrs;
        propertyValues = new String[proStrs.length];
    }

    /**
     * Upper limit for the destination name and type values placed in the default identifying map.
     */
    public static final int MAX_DESTINATION_LENGTH = 50;

    @Override
    protected Map<String, String> getIdentifyingProperties(ExitCall extractor) throws Exception
    {
        Map<String, String> map;
        // Snapshot of the shared flag. It is inverted at the end only when AgentFlags.counter is
        // non-zero, and only on the definition path, because the default path returns early.
        boolean subfix = AgentFlags.secondToggle;
        if (exitCallPolicy.isDefaultOnly()) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[8]);
            }
            map = new HashMap<String, String>();
            String val = jmsDetails.getDestinationName();
            // A null name becomes an empty string, so the map never holds null for this key.
            if (val == null) {
                val = "";
            }
            map.put(ConstantKeys.toKey(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME), StringUtils.truncate(val, MAX_DESTINATION_LENGTH));

            MessageDestinationType type = jmsDetails.getDestinationType();
            // A missing type is recorded as UNKNOWN rather than left null.
            if (type == null) {
                type = MessageDestinationType.UNKNOWN;
            }
            map.put(ConstantKeys.toKey(JMSExitCallConstants.DESTINATION_TYPE,
                            JMSExitCallConstants.DESTINATION_TYPE), StringUtils.truncate(ConstantKeys.toValue(type, type), MAX_DESTINATION_LENGTH));
            
            // The vendor is stored as it is, without truncation, and may be null.
            map.put(ConstantKeys.toKey(JMSExitCallConstants.VENDOR,
                JMSExitCallConstants.VENDOR), jmsDetails.getVendor());
            return map;
        } else if (definition2 != null) {
            //Read the data from this definition.
            if (logger.isDebugEnabled()) {
                logger.debug(strings[10] + definition2.getName());

            }
            // A fresh match-variable array is used here. The one filled in createExitCallInfo is
            // not kept.
            String[] matchVars = new String[ExitPointRegistry.getJmsHandler().getMatchVariables().length];
            map = collectProperties(matchVars, definition2, extractor, environment.getInvokedObject());
        } else {
            // Neither default-only mode nor a selected definition applies, which means
            // createExitCallInfo has not chosen a definition for this instance.
            throw new IllegalStateException(strings[9]);
        }
        // Flips the agent-wide secondToggle, which buildDisplayName also reads.
        if (AgentFlags.counter != 0) {
            AgentFlags.secondToggle = !subfix;
        }
        return map;
    }

    @Override
    protected String buildDisplayName(Map<String, String> userGivenIdentifierParts, Map<String, String> defaultIdentifierParts)
    {
        // The vendor is the fallback name, returned when the policy is not default-only and no
        // definition was selected.
        String backendName = jmsDetails.getVendor();
        if (exitCallPolicy.isDefaultOnly()) {
            // Vendor joined to the stored destination name. For example, "V" and "q1" give "Vq1",
            // and a missing map entry appends the text "null".
            String destinationName = jmsDetails.getVendor() + "" + userGivenIdentifierParts.get(
                    ConstantKeys.toKey(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME)
            );
            return destinationName;
        }
        if (definition2 != null) {
            // A formatted name is returned only when secondToggle is false. Empty or null parts,
            // or a true flag, fall through to the definition's own name.
            if (userGivenIdentifierParts != null && !userGivenIdentifierParts.isEmpty()) {
                backendName = formatDisplayName(propertyKeys,
                        propertyValues, userGivenIdentifierParts, definition2);
                if (!AgentFlags.secondToggle) {
                    return backendName;
                }
            } 
            backendName = definition2.getName();
        } 
        return  backendName;
    }
    /**
     * Only a one-character string has its character XORed with a fixed value. Strings of any other
     * length pass through unchanged.
     */
    private static char[] stringToXorChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length == 1) {
            ca[0] = (char)(ca[0] ^ 0x17);
        }
        return ca;
    }
    /**
     * XORs each character in place with one of five keys chosen by its index mod 5, then interns
     * the result.
     */
    private static String xorCharsToString(char[] ca) {
        for (int i = 0, j = ca.length; i < j; ++i) {
            char c = ca[i];
            int r = i % 5;
            switch (r) {
                case 0:
                    r = 48;
                    break;
                case 1:
                    r = 119;
                    break;
                case 2:
                    r = 56;
                    break;
                case 3:
                    r = 65;
                    break;
                default:
                    r = 23;
                    break;
            }
            ca[i] = (char)(c ^ r);
        }
        return new String(ca).intern();
    }
    
}
