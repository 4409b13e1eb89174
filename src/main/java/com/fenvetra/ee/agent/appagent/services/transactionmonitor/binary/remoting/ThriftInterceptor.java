/*
 * Intercepts Thrift entry-point methods for transaction monitoring, on top of BaseInterceptor. One
 * static guard, shared by all instances, decides whether a call is tracked. enterTracking
 * activates the guard and isTrackable reports its state. onMethodEndTracked clears the current
 * transaction context when the guard is active and then always resets it, so each tracked call
 * needs its own enterTracking. onMethodStart marks the method as a Thrift call in the snapshot
 * service before the base class starts its own handling.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThriftInterceptor
        extends BaseInterceptor {
    private static final String name;
    /**
     * Decoded texts, by index: [0] is the prefix joined to the method name when the call type is
     * registered, [1] is the debug message written after the context is cleared, and [2] is the
     * value getDescription returns.
     */
    private static final String[] strings;
    /**
     * Holds the ordinal of the registry enum entry, so reordering that enum's constants changes
     * the id that getInterceptorId returns.
     */
    private static final int interceptorId;
    private static final Logger logger;
    /**
     * A single guard for the whole class: enterTracking sets it, isTrackable reads it, and
     * onMethodEndTracked reads it and then resets it.
     */
    private static final ThreadGuard guard;

    static {
        String[] stringArray = new String[3];
        name = ThriftInterceptor.xorDecode(ThriftInterceptor.toXorChars(""));
        stringArray[0] = ThriftInterceptor.xorDecode(ThriftInterceptor.toXorChars(""));
        stringArray[1] = ThriftInterceptor.xorDecode(ThriftInterceptor.toXorChars(""));
        stringArray[2] = ThriftInterceptor.xorDecode(ThriftInterceptor.toXorChars(""));
        strings = stringArray;
        interceptorId = FastInterceptorClassRegistry.Id.ThriftEntryPointInterceptor.ordinal();
        logger = Logger.getLogger(ThriftInterceptor.xorDecode(ThriftInterceptor.toXorChars("")));
        guard = new ThreadGuard(null);
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Ignores the target, the names and the arguments; a call counts as trackable exactly while
     * the shared guard is active.
     */
    @Override
    protected boolean isTrackable(Object obj, String string, String string2, Object[] objectArray) {
        return guard.isActive();
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * The method name is registered with call type THRIFT, under strings[0] joined to the name,
     * before the base class starts processing the method.
     */
    @Override
    protected void onMethodStart(TransactionContext2 transactionContext2, String string, TransactionContext4 transactionContext4) {
        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerCallType(string, CallType.THRIFT, strings[0] + string);
        super.onMethodStart(transactionContext2, string, transactionContext4);
    }

    /**
     * The cleanup sits in finally, so it also runs when the base handler throws. An active guard
     * leads to clearing the transaction monitor's current context and a debug log. The guard is
     * then reset in every case, so later calls are not trackable until enterTracking runs again.
     */
    @Override
    public void onMethodEndTracked(Object object, Object object2, String string, String string2, Object[] objectArray, Throwable throwable, Object object3, int n) {
        try {
            super.onMethodEndTracked(object, object2, string, string2, objectArray, throwable, object3, n);
        } finally {
            if (guard.isActive()) {
                TransactionMonitorAgentService.getTransactionMonitor().clearCurrentContext();
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[1]);
                }
            }
            guard.reset();
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return strings[2];
    }

    /**
     * Static entry point that activates the shared guard; isTrackable returns true from then until
     * onMethodEndTracked resets the guard.
     */
    public static void enterTracking() {
        guard.activate();
    }

    /**
     * Returns true only when the context's affinity is a ThriftBinaryReaderCorrelationInterceptor;
     * a null affinity, or any other type, gives false.
     */
    @Override
    public boolean hasNoAffinity(TransactionContext3 requestContext, int n) {
        Object object = requestContext.getAffinity();
        return object != null && object instanceof ThriftBinaryReaderCorrelationInterceptor;
    }

    // Single-character strings get an extra XOR on their only char.
    private static char[] toXorChars(String string) {
        char[] cArray = string.toCharArray();
        // Here the one char is XORed with 116, and xorDecode XORs position 0 with 18, so overall
        // it is XORed with 102.
        if (cArray.length == 1) {
            int n = 0;
            cArray[n] = (char) (cArray[n] ^ 116);
        }
        return cArray;
    }

    // Undoes the rolling XOR mask of an encoded string constant.
    private static String xorDecode(char[] cArray) {
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            char[] cArray2 = cArray;
            int n2 = i;
            // The key repeats every five chars: 18, 112, 56, 110 and 116 for remainders 0 to 4.
            // For example, position 7 gives 7 % 5 = 2, so that char is XORed with 56. The caller's
            // array is overwritten in place.
            cArray2[n2] = (char) (cArray2[n2] ^ (char) (switch (i % 5) {
                default -> {
                    yield 116;
                }
                case 0 -> {
                    yield 18;
                }
                case 1 -> {
                    yield 112;
                }
                case 2 -> {
                    yield 56;
                }
                case 3 -> {
                    yield 110;
                }
            }));
        }
        // Interning makes equal decoded strings share one canonical instance.
        return new String(cArray).intern();
    }
}
