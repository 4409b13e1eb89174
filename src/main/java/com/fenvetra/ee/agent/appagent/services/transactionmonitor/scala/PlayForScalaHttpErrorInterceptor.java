/*
 * Reports the response status of an intercepted Play call to the HTTP error detector. On method
 * begin, if no value is held for the request yet, only calls on one specific class are handled.
 * For those, a field of the first argument is read and stored, and the call returns without
 * reporting. Once a value is held, each begin reads a status field from the instance and passes
 * it, with a correlation-id provider, to the detector. Every method end clears the held state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpTransactionState;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Reports the status code of a Play for Scala response to the HTTP error detector.
 */
public class PlayForScalaHttpErrorInterceptor extends AbstractInterceptor {

	/**
	 * Also used as the logger name.
	 */
	private final static String interceptorName = decode("");

	private final static String interceptorDescription = decode("");

    /**
     * Used by index: 0 is the field read from params[0], 1 is the class name that starts tracking,
     * 2 is the debug message on failure, and 3 is the field on the instance that holds the status
     * code.
     */
    private static final String[] strings = { decode(""), decode(""), decode(""), decode("") };

    /**
     * One correlation-id provider per interceptor instance, passed along with every status report.
     */
    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestTracker servletHandler = new ServletCorrelationIdProvider();

    /**
     * Resolved when the interceptor is constructed, so the transaction monitor and its error
     * service must already exist at that point.
     */
    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseErrorDetector httpTracker =
            TransactionMonitorAgentService.getTransactionMonitor()
                    .getErrorService().getStatusRange();

    /**
     * Ordinal of the registry enum constant, so reordering that enum changes this id.
     */
    private final static int interceptorId = FastInterceptorClassRegistry.Id.PlayForScalaHttpErrorCodeInterceptor.ordinal();

    private static final Logger log = Logger.getLogger(interceptorName);

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * The begin hook needs params because the tracking key is read from params[0].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    public Object onMethodBeginTracked(Object objectInstance, String className,
                                       String methodName, Object[] params,
                                       int codeLocation) {

        // until a value is held for the current request, only record it and skip status reporting
        if (HttpTransactionState.get() == null) {
            // While no value is held, calls on any other class return without reporting.
            if (!strings[1].equals(className)) {
                return null;
            }
            try {

                // Reads a named field of the first argument reflectively. A missing field, a
                // non-String value or an empty params array throws and lands in the catch below.
                String key = (String) ReflectionUtil.getValue(params[0], strings[0]);

                // Storing the key ends this call. Reporting happens only on a later begin that
                // finds a value held.
                HttpTransactionState.set(key);
                return null;

            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug(strings[2], e);
                }

                // When errorFlag is zero, a failed read ends the call; otherwise control falls
                // through to the status read below.
                if (AgentCounters.errorFlag == 0) {
                    return null;
                }
            }
        }

        // Reflective read of the status field on the intercepted instance, cast to Integer and
        // unboxed to int.
        int serverResponseCode = (Integer) ReflectionUtil.getValue(objectInstance, strings[3]);

        // Sends the code together with the instance and the correlation provider; the detector
        // decides what counts as an error.
        httpTracker.reportResponseStatus(serverResponseCode, objectInstance, servletHandler);

        return null;
    }

    public void onMethodEndTracked(Object objectInstance, Object returnValue,
                                   String className, String methodName, Object[] params, Throwable exception,
                                   Object result, int codeLocation) {

        // Clears the held state at every method end, whether or not the begin hook reported
        // anything.
        HttpTransactionState.clear();

        return;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Applies the same five-position keyed XOR pattern as the other helpers, but with its own keys
     * and no one-char pre-step. For example, index 3 uses key 14 and index 8 uses it again.
     */
    private static String decode(String s) {
        char[] data = s.toCharArray();
        for (int i = 0, j = data.length; i < j; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 110;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
        }
        return new String(data).intern();
    }
}
