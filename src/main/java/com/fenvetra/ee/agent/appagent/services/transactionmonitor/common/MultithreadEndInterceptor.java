/*
 * On return from the intercepted method, ends this thread's continuation of a multithreaded
 * transaction through the demarcator, passing on the throwable the method ended with.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

/**
 * Ends the part of a multithreaded transaction that this thread continued (see
 * {@link MultithreadStartInterceptor}) when the method returns, with the throwable it ended with.
 */
public class MultithreadEndInterceptor extends AbstractInterceptor {

    /**
     * Keeps no state at begin; the end callback needs only the throwable.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] params,
                                   Throwable thrown, Object state, int siteId) {
        // The same thread check as MultithreadStartInterceptor, which also does nothing on such a
        // thread, so no continuation is begun or ended there. The demarcator must be a
        // ThreadTransactionContext for the cast.
        if (!CustomActivityHelper.isInstrumentedThread()) {
            ((ThreadTransactionContext) TransactionMonitorAgentService.getDemarcator()).endContinuingTransactionAndRemoveCurrentThread(thrown);
        }
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getMultithreadEndInterceptorId();
    }

    /**
     * The description repeats this simple class name.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }
}
