/*
 * Reports instrumented method returns to the current transaction's loop tracker. When a call
 * returns a non-null value inside a transaction that has loop detection enabled, its class and
 * method names are passed to recordLoopCall. The begin hook keeps no state, so all the work
 * happens in onMethodEndTracked, which runs because shouldCallOnMethodEnd returns true.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

public class LoopReportInterceptor extends AbstractInterceptor {
    private static final int interceptorId;
    private static final String name = decryptString("".toCharArray());
    private static final String description = decryptString("".toCharArray());

    static {
        interceptorId = Id.LoopReportInterceptor.ordinal();
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Returning true is what makes the end hook run; with false nothing would ever reach the loop
     * tracker.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public Object onMethodBeginTracked(Object thiz, String className, String methodName, Object[] params, int methodLine) {
        // No per-call state is needed, so the end hook receives null as objState and does not read
        // it.
        return null;
    }

    public void onMethodEndTracked(Object objState, Object retVal, String className, String methodName, Object[] params, Throwable thrown, Object gua, int methodLine) {
        // A null return value is never reported; only calls that returned an object can reach the
        // tracker.
        if (retVal == null) {
            return;
        }
        TransactionContext4 tx = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransaction();
        // Outside a transaction there is no tracker to report to, and transactions with loop
        // detection off are left untouched.
        if (tx == null || !tx.isLoopDetectionEnabled()) {
            return;
        }
        tx.getLoopTracker().recordLoopCall(className, methodName);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    // XOR-decodes an obfuscated string constant
    private static String decryptString(char[] carr) {
        int carrLength = carr.length;
        char[] carr2 = carr;
        for (int i = 0; carrLength > i; i++) {
            // Same in-place XOR as the other interceptors, but with this class's own five-char key
            // repeated by i % 5.
            carr2[i] = (char) (carr2[i] ^ "bd\"8k".charAt(i % 5));
        }
        return new String(carr2).intern();
    }
}
