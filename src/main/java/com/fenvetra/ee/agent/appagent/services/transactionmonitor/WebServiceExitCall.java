/*
 * Models a web-service exit call. It reads the target class, operation name and transport URL from
 * the intercepted call by reflection, then uses them to name the backend and build identifying
 * properties. Configuration lives in one shared static ExitCallManager that configure replaces,
 * while each instance keeps its own reflected values and its matched definition.
 * createExitCallInfo sets the exit call target, then either takes the first definition in
 * default-only mode or selects a matching BackendDiscovery. getIdentifyingProperties and
 * buildDisplayName follow the same default-or-matched choice, and getRuntimeValue and
 * buildTransactionProperties read invocation data lazily, at most once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServiceExitCall extends BaseExitCall
{
    public static final String defaultName;
    private static final String[] strings;

    static
    {
        String[] obfStrings = new String[18];
        defaultName  = xorCharsToString(stringToXorChars(""));
        obfStrings[0] = xorCharsToString(stringToXorChars(""));
        obfStrings[1] = xorCharsToString(stringToXorChars(""));
        obfStrings[2] = xorCharsToString(stringToXorChars(""));
        obfStrings[3] = xorCharsToString(stringToXorChars(""));
        obfStrings[4] = xorCharsToString(stringToXorChars(""));
        obfStrings[5] = xorCharsToString(stringToXorChars(""));
        obfStrings[6] = xorCharsToString(stringToXorChars(""));
        obfStrings[7] = xorCharsToString(stringToXorChars(""));
        obfStrings[8] = xorCharsToString(stringToXorChars(""));
        obfStrings[9] = xorCharsToString(stringToXorChars(""));
        obfStrings[10] = xorCharsToString(stringToXorChars(""));
        obfStrings[11] = xorCharsToString(stringToXorChars(""));
        obfStrings[12] = xorCharsToString(stringToXorChars(""));
        obfStrings[13] = xorCharsToString(stringToXorChars(""));
        obfStrings[14] = xorCharsToString(stringToXorChars(""));
        obfStrings[15] = xorCharsToString(stringToXorChars(""));
        obfStrings[16] = xorCharsToString(stringToXorChars(""));
        obfStrings[17] = xorCharsToString(stringToXorChars(""));
        strings = obfStrings;
    }

    private static final Logger logger = Logger.getLogger(xorCharsToString(stringToXorChars("")));
    private boolean initialized = false;
    Class targetClass = null;
    String operationName = null;
    String displayName = null;
    String transportUrl = null;
    String lastServiceName = null;
    /**
     * Volatile, so a manager installed by configure on one thread is seen by every instance on
     * other threads. It holds AbstractExitCallInterceptor.defaultState until configure first runs.
     */
    private static volatile ExitCallManager exitCallConfig = AbstractExitCallInterceptor.defaultState;
    private BackendDiscovery matchedDefinition = null;
    /**
     * Paired by index with serviceValues for formatDisplayName; the last three entries are the
     * enum names for service, operation and transport URL.
     */
    private static final String[] serviceKeys = new String[] {
            xorCharsToString(stringToXorChars("")),
            WebServiceExitCallConstants.SERVICE_NAME.name(),
            WebServiceExitCallConstants.OPERATION_NAME.name(),
            WebServiceExitCallConstants.TRANSPORT_URL.name()
    };
    private static final String[] serviceValues = new String[serviceKeys.length];


    @Override
    public boolean isEnabled()
    {
        return exitCallConfig.isEnabled();
    }

    public static void configure(List<BackendDiscovery> definitions, boolean enabled)
    {
        // Builds a whole new manager and swaps it in, instead of changing the old one. Its third
        // argument is computed against the web-service handler from ExitPointRegistry.
        exitCallConfig = new ExitCallManager(enabled, definitions, matchesDefinitions(definitions, ExitPointRegistry.getWebServiceHandler()));
    }

    public WebServiceExitCall(MethodExecutionEnvironment methodExecutionEnvironment)
    {
        super(methodExecutionEnvironment);
        if (AgentFlags.stateCounter != 0) {
             AgentFlags.passCounter += 1;
        }
    }

    @Override
    public String getRuntimeValue(ExitCallKey key, ExitCall exitCall,Object value)
    {
        // initialized becomes true even when reflection fails, so resolution runs at most once per
        // instance and any field it could not read stays null.
        if(!initialized) {
            resolveInvocationData();
        }
        // Three identity names map to displayName, transportUrl and operationName, and a null or
        // empty value falls back to strings[11]. Any other identity name is logged and then
        // rejected with IllegalStateException.
        if (key.getIdentityName().equals(strings[5])) {
            return !StringUtils.isNullOrEmpty(displayName) ? displayName : strings[11];
        }
        if (key.getIdentityName().equals(strings[8])) {
            return !StringUtils.isNullOrEmpty(transportUrl) ? transportUrl : strings[11];
        }
        if (key.getIdentityName().equals(strings[10])) {
            return !StringUtils.isNullOrEmpty(operationName) ? operationName : strings[11];
        }
        logger.debug(strings[6] + key.getIdentityName());
        throw new IllegalStateException(strings[9] + key.getIdentityName() + strings[7]);
    }


    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }
    
    @Override
    protected Map<String, String> getIdentifyingProperties(ExitCall exitCall) throws Exception
    {
        // Default-only mode uses the fixed property set. Otherwise matchedDefinition, set by
        // createExitCallInfo, is required, and calling this first in that mode throws
        // IllegalStateException.
        if ( exitCallConfig.isDefaultOnly() ) {
            return buildTransactionProperties(exitCall);
        } else if ( matchedDefinition != null ) {
            if ( logger.isDebugEnabled() ) {
                logger.debug(strings[14] + matchedDefinition.getName() + strings[13]);
            }
            return collectProperties(createRuntimeValueArray(), matchedDefinition, exitCall,environment.getInvokedObject());
        }
        throw new IllegalStateException(strings[12]);
    }

    protected Map<String, String> buildTransactionProperties(ExitCall exitCall) throws Exception
    {
        boolean once = AgentFlags.passCounter != 0;
        if (!initialized) {
            resolveInvocationData();
        }
        Map<String, String> map = new HashMap<String, String>();
        // The transport URL is cut to 100 characters and the service class name to 50 by
        // StringUtils.truncate. The operation name is stored as read and may be null.
        map.put(ConstantKeys.of(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL), 
                StringUtils.truncate(transportUrl, 100) );  
        map.put(ConstantKeys.of(WebServiceExitCallConstants.OPERATION_NAME, WebServiceExitCallConstants.OPERATION_NAME), operationName);
        // The service-name entry is added only when the target class was resolved, so the map can
        // have two or three entries.
        if ( targetClass != null ) {
            map.put(ConstantKeys.of(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME), 
                    StringUtils.truncate(targetClass.getName(), 50) );
        }
        if (once) {
            AgentFlags.stateCounter += 1;
        }
        
        return map;
    }

    private void resolveInvocationData()
    {
        // The operation name comes from the intercepted call's first argument, while the target
        // class and URL come from the invoked object itself.
        Object invokedInstance = environment.getParamValues()[0];
        try {

            this.targetClass = (Class) ReflectionUtil.invoke(environment.getInvokedObject(), strings[15]);
            operationName = (String) ReflectionUtil.invoke(invokedInstance, strings[16]);

            // A URL already set by createExitCallInfo, including its defaultName fallback, is kept
            // rather than read again.
            if ( transportUrl == null ) {
                transportUrl = (String) ReflectionUtil.invoke(environment.getInvokedObject(), strings[2]);
            }

        } catch (ReflectionException2 e) {
            logger.debug(strings[17], e);
        }
        // displayName is the fully qualified class name, and it stays null when the class could
        // not be read.
        if (this.targetClass != null) {
            displayName = this.targetClass.getName();
        }
        initialized = true;
    }
    @Override
    protected String buildDisplayName(Map<String, String> identifiedAttribs, Map<String, String> runtimeAttribs)
    {
        String result = null;
        // Default-only mode uses the fallback name. A matched definition with no identified
        // attributes uses the definition's own name, and one with attributes uses the formatted
        // name. With neither, the result is null.
        if (exitCallConfig.isDefaultOnly())
        {
            result = buildFallbackName(identifiedAttribs, runtimeAttribs);
        }
        else if (matchedDefinition != null)
        {
            if ((identifiedAttribs == null) || (identifiedAttribs.isEmpty()))
            {
                result = matchedDefinition.getName();
            } else {
                result = formatDisplayName(serviceKeys, serviceValues, identifiedAttribs, matchedDefinition);
            }
        }
        return result;
    }

    /**
     * Uses only the fields as they stand, without triggering resolveInvocationData. With a class,
     * it returns the simple class name joined to the operation name, and a null operation name
     * appears as "null". Without a class, it uses strings[1] plus the operation name when one
     * exists, and defaultName otherwise.
     */
    protected String buildFallbackName(Map<String, String> map, Map<String, String> runtime)
    {
        try {
            if (this.targetClass != null) {
                return (targetClass.getSimpleName() + "" + operationName);
            } else {
                if ((operationName != null)) {
                    return (strings[1] + operationName);
                }
            }
        } catch (Exception e) {
            logger.warn(strings[0], e);
        }
        return defaultName;
    }

    @Override
    public ExitCallInfo createExitCallInfo()
    {
        try {
            ExitCall exitCall = TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall();

            // The URL is read again on every call and overwrites any earlier value. A null or
            // empty URL becomes defaultName before it is used as both the exit call target and
            // lastServiceName.
            transportUrl = (String) ReflectionUtil.invoke(environment.getInvokedObject(), strings[2]);

            if (StringUtils.isNullOrEmpty(transportUrl)) {
                transportUrl = defaultName;
            }
            lastServiceName = transportUrl;
            exitCall.setTarget(transportUrl);
            // With no definitions configured, a warning naming the exit type is logged and no
            // ExitCallInfo is produced.
            if (exitCallConfig.getDefinitions() == null || exitCallConfig.getDefinitions().isEmpty()) {
                logger.warn(strings[4] + exitCall.getType().name());
                return null;
            }
            if (exitCallConfig.isDefaultOnly()) {
                
                // Default-only mode attaches the first configured definition to the exit call.
                exitCall.setBackendDiscovery(exitCallConfig.getDefinitions().get(0));
                if ( AgentFlags.passCounter == 0) {
                    
                    return buildExitCallInfo(lastServiceName);
                }
            }
            String[] keys = createRuntimeValueArray();
            // The selected definition is stored so that getIdentifyingProperties and
            // buildDisplayName can use it later, and the service name is rebuilt from it.
            matchedDefinition = selectDefinition(exitCallConfig.getDefinitions(), keys, exitCall, environment.getInvokedObject() );
            this.lastServiceName = buildIdentifier(matchedDefinition, keys, exitCall, environment.getInvokedObject() );
            exitCall.setBackendDiscovery(matchedDefinition);
            return buildExitCallInfo(lastServiceName);

        } catch (Exception e) {
            // Any exception is logged and null is returned, so a reflection or lookup failure does
            // not reach the intercepted call.
            logger.warn(strings[3], e);
        }
        return null;
    }
    /**
     * XORs the character with 13 only when the input is exactly one character long; any other
     * input is returned as its plain char array.
     */
    private static char[] stringToXorChars(String s) {
        char[]  charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 13);
        }
        return charArray;
    }

    // Decodes an obfuscated string constant with a rotating XOR key.
    private static String xorCharsToString(char[] charArray) {
        int i = 0;
        for (int length = charArray.length; length > i; i++) {
            char c = charArray[i];
            // The XOR key cycles every five positions: 93, 17, 94, 56, 13. The result is interned.
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 93);
                    break;
                case 1:
                    c = (char) (c ^ 17);
                    break;
                case 2:
                    c = (char) (c ^ 94);
                    break;
                case 3:
                    c = (char) (c ^ 56);
                    break;
                default:
                    c = (char) (c ^ 13);
                    break;
            }
            charArray[i] = c;
        }
        return new String(charArray).intern();
    }
    
}
