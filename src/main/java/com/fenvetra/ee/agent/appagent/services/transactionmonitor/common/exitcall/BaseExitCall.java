/*
 * Base class for exit-call handlers. It turns an intercepted method invocation, held in a
 * MethodExecutionEnvironment, into an ExitCallInfo that describes the outbound call. Subclasses
 * supply createExitCallInfo, the exit point type, the identifying properties and a display name.
 * CustomExitCall2 and PropertiesExitCall pass an identifier to buildExitCallInfo, which records
 * the invocation on the service's current exit call and copies that call's type, properties and
 * display name into a fresh ExitCallInfo. getExitCallKey wraps the result in a key. Several
 * interceptor hooks here only return null or throw, so subclasses override the ones they use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public abstract class BaseExitCall extends com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor implements ExitCallHandler, ExitCallMatch
{
    /**
     * Key under which warnOnce checks and records its warning in the service's warning registry,
     * so the registry decides whether the warning is emitted.
     */
    public static final String WARNING_KEY;
    /**
     * Log and exception messages, filled by the static block and selected by index in the methods
     * below.
     */
    private static final String[] strings;
    /**
     * Set by the MethodExecutionEnvironment constructor; buildExitCallInfo reads the invoked
     * object, class, method, parameters, thrown exception and return value from it.
     */
    protected MethodExecutionEnvironment environment;
    private static final com.fenvetra.util.org.apache.log4j.Logger logger;

    public BaseExitCall(MethodExecutionEnvironment env)
    {
        environment = env;
    }

    public BaseExitCall(TransactionMonitor tms)
    {
        super(tms, null);
    }

    public BaseExitCall() {}

    public abstract ExitCallInfo createExitCallInfo();

    /**
     * Delegates to isEnabled, which returns true here, so a subclass disables a handler by
     * overriding isEnabled.
     */
    public boolean isValid()
    {
        return isEnabled();
    }

    /**
     * Returns null when createExitCallInfo yields null; otherwise wraps the info in the common
     * ExitCallKey type, which is a different type from the ExitCallKey imported for
     * getRuntimeValue.
     */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallKey getExitCallKey()
    {
        ExitCallInfo info = createExitCallInfo();
        return info == null ? null : new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallKey(info);
    }

    protected ExitCallInfo buildExitCallInfo(String identifier)
    {
        // A null identifier returns before any lookup or recording takes place.
        if (identifier == null) {
            return null;
        }
        // The exit call the agent service is currently tracking; without one there is nothing to
        // record against, so the identifier is logged as an error and null is returned.
        ExitCall eci = TransactionMonitorAgentService.getInstance().getCurrentExitCall();
        if (eci != null) {
            // Records the intercepted invocation against the current exit call under the given
            // identifier, before that call's info is read below.
            super.recordExitCall(environment.getInvokedObject(),
                   environment.getClassName(),
                   environment.getMethodName(),
                   environment.getParamValues(),
                   environment.getThrownException(),
                   environment.getReturnValue(), eci, identifier);

            // When the current exit call is routed to an overflow backend, it is reported under
            // that backend only if the backend is registered; otherwise null is returned and no
            // info is produced.
            if ((eci.getExitCallInfo() != null) && eci.getExitCallInfo().isOverflowBackend()) {
                if (eci.getExitCallInfo().isOverflowBackendRegistered()) {
                    eci.setBackend(eci.getExitCallInfo().getOverflowBackend());
                }
                else {
                    return null;
                }
            }

            // A new info object is built from the exit call's type and identifying properties, and
            // the display name is copied onto it.
            final ExitCallInfo eckey = new ExitCallInfo(eci.getExitPointType(), eci.getIdentifyingProperties());
            eckey.setDisplayName(eci.getDisplayName());
            return eckey;

        } else {
            logger.error(strings[4] + identifier);
            return null;
        }
    }

    public static void warnOnce()
    {
        // When the registry allows this warning, a message containing the service's maximum
        // exit-call count is first recorded in the registry and then logged.
        if (TransactionMonitorAgentService.getInstance().getServiceContext().getWarningRegistry().shouldWarn(WARNING_KEY))
        {
            String log = strings[1] + TransactionMonitorAgentService.getInstance().getMaxExitCalls()
                         + strings[2];

            TransactionMonitorAgentService.getInstance().getServiceContext().getWarningRegistry().recordWarning(WARNING_KEY, log,null);
            logger.warn(log);
        }
    }

    protected abstract Map<String, String> getIdentifyingProperties(ExitCall entrypointKey) throws Exception;

    protected abstract String buildDisplayName(Map<String, String> identifyingProperties,
                                               Map<String, String>          properties);

    /**
     * Adapts the parent's invocation-wide hook to buildDisplayName; the invocation arguments and
     * the exit call are ignored, and only the two property maps are passed on.
     */
    @Override
    protected String generateDisplayName(Object invokedObject,
                                         String className, String methodName,
                                         Object[] params, Throwable thrown, Object returnValue,
                                         ExitCall exitpointkey,
                                         Map<String, String> identifyingProperties,
                                         Map<String, String> properties)
    {
        return buildDisplayName(identifyingProperties, properties);
    }

    /**
     * Narrows the parent hook to getIdentifyingProperties, passing on only the exit call.
     */
    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject,
            String className, String methodName, Object[] params, Throwable thrown,
            Object returnValue, ExitCall exitpointkey) throws Exception
    {
        return getIdentifyingProperties(exitpointkey);
    }

    @Override
    protected abstract TransactionExitPointType getExitPointType();

    @Override
    public String[] createRuntimeValueArray()
    {
        // The trace message is written only when trace logging is enabled; the method returns null
        // in every case.
        if (logger.isTraceEnabled())
        {
            logger.trace(strings[6]);
        }

        return null;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    /**
     * Always throws a RuntimeException here.
     */
    @Override
    public void onExitCall(Object object, String string, String string1,
                           Object[] array, Throwable throwable, Object object1,
                           ExecutionContext eci,
                           ExitCall entrypointkey) {
        throw new RuntimeException(strings[3]);
    }

    /**
     * Throws unless a subclass overrides it; CustomExitCall2 and PropertiesExitCall both override
     * it to return null.
     */
    @Override
    public String getRuntimeValue(ExitCallKey spec,
                                  ExitCall entrypointkey,
                                  Object object) {
        throw new UnsupportedOperationException(strings[0]);
    }

    /**
     * Logs at trace level and returns null.
     */
    @Override
    public String getOldFashionedCacheKey(ExitCall exitpointkey, Object retVal)
    {
        logger.trace(strings[5]);
        return null;
    }

    // Strings longer than 55 characters are cut to their first 50.
    public static String truncate(String s)
    {
        // A null input comes back as null. A 55-character string is returned unchanged, while a
        // 56-character string comes back with 50 characters.
        return s == null? s : (s.length() <= 55? s: s.substring(0,50));
    }

    static {
        // The logger is created first, then the message array and WARNING_KEY; each value passes
        // through stringToXorChars and then xorCharsToString.
        logger = Logger.getLogger(
                xorCharsToString(
                        stringToXorChars(""
                               )));

        strings = new String[7];
        strings[0] = xorCharsToString(stringToXorChars(
                    ""
                ));
        WARNING_KEY = xorCharsToString(
                stringToXorChars(
        ""));
        strings[1] = xorCharsToString(stringToXorChars(
                    ""
                ));
        strings[2] = xorCharsToString(stringToXorChars(
                    ""
                ));
        strings[3] = xorCharsToString(stringToXorChars(
                    ""
                ));
        strings[4] = xorCharsToString(stringToXorChars(
                    ""
                ));
        strings[5] = xorCharsToString(stringToXorChars(
                    ""
                ));
        strings[6] = xorCharsToString(stringToXorChars(
                    ""
                ));
    }

    // Decodes the XOR-encoded string constants.
    private static char[] stringToXorChars(String base) {
        // Only a one-character input is changed here, by XOR with 96; longer inputs pass to
        // xorCharsToString unchanged.
        char[] toRet = base.toCharArray();
        if (toRet.length == 1) {
            toRet[0] ^= 96;
        }

        return toRet;
    }

    private static String xorCharsToString(char[] arr) {
        char[] toRet = arr;

        // Each character is XORed in place with one of five values picked by its index modulo 5;
        // for example, index 7 gives 7 % 5 = 2 and so uses 29.
        for (int i = 0, l = toRet.length; i < l; i++) {
            char[] a = toRet;
            int i0 = i;
            char c = a[i0];
            int b;

            switch (i % 5) {
            case 0: b = 107;
                    break;

            case 1: b = 47;
                    break;

            case 2: b = 29;
                    break;

            case 3: b = 16;
                    break;

            default: b = 96;
            }

            a[i0] = (char) (c ^ b);
        }

        // The result is interned, so equal results share one String instance.
        return new String(toRet).intern();
    }
}
