/*
 * Measures how long each tracked method call takes and, for calls lasting at least 10 ms, hands
 * the start time and the current transaction to the transaction monitor's leaf sampler.
 * onMethodBeginTracked returns the start time as the per-call state, and onMethodEndTracked reads
 * that state back to compute the duration. The hook settings tell the instrumentation not to pass
 * parameters or the return value, but to call the end hook.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.util.org.apache.log4j.Logger;

public class LeafSamplingInterceptor extends AbstractInterceptor {
    private static final int interceptorId;
    private static final Logger logger;
    private static final String name = decryptString("".toCharArray());
    private static final String description = decryptString("".toCharArray());
    /**
     * Threshold in milliseconds, compared with end minus start using >=, so a call of exactly 10
     * ms is recorded and one of 9 ms is not.
     */
    private static final int minDurationMillis = 10;

    static {
        interceptorId = Id.LeafSamplingInterceptor.ordinal();
        logger = Logger.getLogger(name);
    }

    public Object onMethodBeginTracked(Object thiz, String className, String methodName, Object[] params, int methodLine) {
        // The returned Long becomes the objState handed to onMethodEndTracked for the same call,
        // which is how the start time travels from begin to end without any shared field.
        return Clock.currentTimeMillis();
    }

    public void onMethodEndTracked(Object objState, Object retVal, String className, String methodName, Object[] params, Throwable thrown, Object gua, int methodLine) {
        boolean bcIfBlock = AgentFlags.interceptorFlag;
        Long startTime = (Long) objState;
        // Without a start time there is no duration to compute, and the unboxing below would
        // throw, so the call is ignored.
        if (startTime == null) {
            return;
        }
        long startTimeMillis = startTime.longValue();
        long now = Clock.currentTimeMillis();
        // Example: start 1000 and now 1012 give 12, which is at least 10, so a sample is recorded
        // with start time 1000.
        if (now - startTimeMillis >= minDurationMillis) {
            TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();
            TransactionContext4 tx = monitor.getCurrentTransaction();
            // Calls outside any transaction are timed but not recorded, because the sampler is
            // given the transaction to attach the sample to.
            if (tx != null) {
                monitor.getLeafSampler().recordLeafSample(tx, startTimeMillis);
            }
        }
        if (AgentFlags.flipCounter != 0) {
            AgentFlags.interceptorFlag = !bcIfBlock;
        }
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The begin hook only reads the clock, so the argument array does not need to be passed.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    /**
     * Must stay true because the duration check and the sampling happen only in the end hook.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * The return value plays no part in the timing.
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    // XOR-decodes an obfuscated string constant
    private static String decryptString(char[] carr) {
        int carrLength = carr.length;
        char[] carr2 = carr;
        // Each char is XORed with the key char at position i % 5, so the key repeats every five
        // chars; the input array is changed in place, and the result is interned so equal
        // constants share one instance.
        for (int i = 0; carrLength > i; i++) {
            carr2[i] = (char) (carr2[i] ^ "+D<_g".charAt(i % 5));
        }
        return new String(carr2).intern();
    }
}
