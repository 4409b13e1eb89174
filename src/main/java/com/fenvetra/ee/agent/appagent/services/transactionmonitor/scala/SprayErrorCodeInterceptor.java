/*
 * Reports the HTTP status read from the first argument of an intercepted call to the transaction
 * monitor's error detector, and clears that detector's error flag when the call ends. The begin
 * callback returns null state on every path. It stops early, with a debug log, on a null or empty
 * argument array or when the status reader gives -1. Both callbacks look the detector up afresh
 * through TransactionMonitorAgentService each time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseErrorDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestTracker;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SprayErrorCodeInterceptor extends AbstractInterceptor {

    /**
     * Instance field initializers run after the static block, so SPRAY_HOLDER is already set;
     * every instance shares that one tracker.
     */
    private final RequestTracker servletHolder = SPRAY_HOLDER;
    private static final Logger LOGGER;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final int interceptorId;
    public static final ReflectiveStringExtractor SPRAY_HOLDER;
    private static final String[] strings;

    @Override
    public Object onMethodBeginTracked(final Object invokedObject, final String signature, final String it, final Object[] params, final int jvmHandle) {

        final Object objWithWrapper;
        if (params == null) {
            LOGGER.debug(strings[2]);
            return null;
        }
        if (params.length == 0) {
            LOGGER.debug(strings[1]);
            return null;
        }

        objWithWrapper = params[0];
        // -1 is the no-status value checked next; any other int, including 0, is reported.
        final int responseStatus = ReflectiveIntReader.readInt(LOGGER, objWithWrapper);
        if (responseStatus == -1) {
            LOGGER.debug(strings[0]);
            return null;
        }
        // Passes the invoked object and the shared tracker along with the status.
        getTransactionContext().reportResponseStatus(responseStatus, invokedObject, this.servletHolder);
        return null;
    }

    @Override
    public void onMethodEndTracked(final Object invokedObject, final Object returnValue, final String it, final String signature, final Object[] params, final Throwable throwableThrown, final Object state, final int jvmHandle) {
        // Runs on every end, including when the call threw or begin stopped early, because state
        // is not checked.
        getTransactionContext().clearErrorFlag();
    }

    public static HttpResponseErrorDetector getTransactionContext() {
        final TransactionMonitor registry = TransactionMonitorAgentService.getTransactionMonitor();
        // Fetched through the monitor's error service on every call instead of being cached.
        return registry.getErrorService().getStatusRange();
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * First step of decoding an obfuscated string constant.
     */
    private static char[] toXoredChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character literal has its char flipped before fromXoredChars; longer ones
        // pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0xe;
        }
        return chars;
    }

    /**
     * Second step of decoding an obfuscated string constant.
     */
    private static String fromXoredChars(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The XOR key is chosen by index modulo 5, so positions 0, 5 and 10 share one key.
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Sized for the three debug messages used by onMethodBeginTracked.
        strings = new String[3];
        final String s = fromXoredChars(toXoredChars(""));
        interceptorName = s;
        final String s2 = fromXoredChars(toXoredChars(""));
        interceptorDescription = s2;
        strings[0] = fromXoredChars(toXoredChars(""));
        strings[1] = fromXoredChars(toXoredChars(""));
        strings[2] = fromXoredChars(toXoredChars(""));
        LOGGER = Logger.getLogger(fromXoredChars(toXoredChars("")));
        // The id is the ordinal of this class's entry in the registry enum, so it follows that
        // enum's order.
        interceptorId = FastInterceptorClassRegistry.Id.SprayErrorCodeInterceptor.ordinal();
        SPRAY_HOLDER = new ReflectiveStringExtractor();
    }

}
