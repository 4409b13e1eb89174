package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Keeps the correlation of the request that a dispatching servlet serves on the thread's context, from the
 * servlet's entry to its exit: its value is the correlation header that the thread's transaction arrived with,
 * and the entry points that the request reaches add their start to it.
 */
public class CorrelationStore extends AbstractInterceptor {

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        TransactionMonitor hub = TransactionMonitorAgentService.getTransactionMonitor();
        TransactionContext3 tracker = hub.getCorrelationTracker();
        if (tracker.getCorrelation() != null) {
            return null;
        }
        CorrelationInfo correlation = new CorrelationInfo();
        correlation.setName(className);
        TransactionContext4 transaction = hub.getActiveTransaction();
        correlation.setValue(transaction == null ? null : transaction.getCorrelationHeader());
        tracker.setCorrelation(correlation);
        return correlation;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues, Throwable thrown, Object state, int siteId) {
        if (state != null) {
            TransactionMonitorAgentService.getTransactionMonitor().getCorrelationTracker().end();
        }
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getClass().getName();
    }
}
