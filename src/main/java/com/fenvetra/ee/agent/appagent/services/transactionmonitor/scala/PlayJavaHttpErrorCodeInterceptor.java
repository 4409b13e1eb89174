/*
 * Reports the HTTP response status of an intercepted call to the error service's
 * HttpResponseErrorDetector and clears its error flag when the call ends. At begin, the status is
 * read reflectively from the second argument, first as a field and then, if that field is null,
 * through a method. It is reported together with the first argument and a
 * ServletCorrelationIdProvider. The reflective names and log text live in strings, filled by a
 * static block that runs after the block setting name, description and logger. Both blocks finish
 * before any instance method can run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseErrorDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestTracker;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Class takes care of HTTP error detection.
 */
public class PlayJavaHttpErrorCodeInterceptor extends AbstractInterceptor {
    private static final String name;
    private static final String description;
    private static final int interceptorId = FastInterceptorClassRegistry.Id.PlayForJavaHttpErrorCodeInterceptor.ordinal();
    private static final Logger logger;

    private final RequestTracker servletHandler = new ServletCorrelationIdProvider();
    /**
     * Taken from the transaction monitor's error service once per instance; both hooks use this
     * same detector.
     */
    private final HttpResponseErrorDetector errorCodeHandler = TransactionMonitorAgentService.getTransactionMonitor().getErrorService().getStatusRange();

    static {
        description = xorDecode("".toCharArray());
        name = xorDecode("".toCharArray());
        // Must stay after the assignment of name, because the logger is named after it and the
        // compiler rejects reading a blank final before it is assigned.
        logger = Logger.getLogger(name);
    }

    public PlayJavaHttpErrorCodeInterceptor() {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object thisObject, String className, String methodName, Object[] params, int frameFlags) {
        try {
            // Field strings[2] is tried first; a null value there, rather than an exception,
            // triggers the fallback call of method strings[0] on the same object.
            Object statusCodeObj = ReflectionUtil.getFieldValue(params[1], strings[2]);
            if (statusCodeObj == null) {
                statusCodeObj = ReflectionUtil.invokeMethod(params[1], strings[0]);
            }
            // The cast to Integer means a status of another type throws ClassCastException, which
            // this catch does not handle.
            errorCodeHandler.reportResponseStatus((Integer) statusCodeObj, params[0], servletHandler);
        } catch (ReflectionException2 e) {
            // Silent reflection failures are dropped and the rest are logged with strings[1];
            // either way begin returns null and no status is reported for this call.
            if (!e.isSilent()) {
                logger.error(strings[1], e);
            }
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object thisObject, Object returnValue, String className, String methodName, Object[] params, Throwable exception, Object methodBeginReturnValue, int frameFlags) {
        // Resets the detector's error flag after each intercepted call, so the next call starts
        // clear.
        errorCodeHandler.clearErrorFlag();
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Enables the end hook that clears the error flag.
        return true;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    static {
        // Runs after the first static block in textual order; strings is read only by instance
        // code, so its late assignment is never seen as null.
        String[] decoded = new String[3];
        decoded[0] = xorDecode("".toCharArray());
        decoded[1] = xorDecode("".toCharArray());
        decoded[2] = xorDecode("".toCharArray());
        strings = decoded;
    }

    private static final String[] strings;

    /**
     * XORs each char in place with this class's keys, cycling by index modulo 5, then interns the
     * result; callers pass fresh arrays from toCharArray, so no shared data is altered.
     */
    private static String xorDecode(char[] encoded) {
        for (int i = 0, length = encoded.length; i < length; ++i) {
            final char key;
            switch (i % 5) {
                case 0:
                    key = (char) 34;
                    break;
                case 1:
                    key = (char) 76;
                    break;
                case 2:
                    key = (char) 77;
                    break;
                case 3:
                    key = (char) 46;
                    break;
                default:
                    key = (char) 66;
                    break;
            }
            encoded[i] ^= key;
        }
        return new String(encoded).intern();
    }
}
