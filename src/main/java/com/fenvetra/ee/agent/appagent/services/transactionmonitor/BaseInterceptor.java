package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

/**
 * Hands the business transaction of the current thread on to the thread that goes on with an object: at
 * the hand-off method it keeps the transaction under the object that {@link #resolve} names, where the
 * {@link TransactionMonitorInterceptor} of the other thread takes it up.
 */
public class BaseInterceptor extends AbstractInterceptor {

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params,
                                       int siteId) {
        if (!isEnabled() || !TransactionMonitorAgentService.newInstrumentationEnabled) {
            return null;
        }
        TransactionContext4 context = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransaction();
        if (context == null || context.getTransactionInfo() == null) {
            return null;
        }
        Object key = resolve(invokedObject, params);
        if (key != null) {
            ((ThreadTransactionContext) TransactionMonitorAgentService.getDemarcator())
                    .attachTransaction(key, context.getTransactionInfo());
        }
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName,
                                   Object[] params, Throwable thrown, Object state, int siteId) {
    }

    /** @return the object under which the transaction is handed on: the invoked object */
    public Object resolve(Object origin, Object[] params) {
        return origin;
    }

    protected boolean isEnabled() {
        return true;
    }

    public String getName() {
        return BaseInterceptor.class.getName();
    }

    public String getDescription() {
        return "Hands the current business transaction on with the invoked object";
    }
}
