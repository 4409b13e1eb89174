/*
 * Finds the custom-activity rule set bound to the call site, checks its activity rules and invokes
 * its payload on the call. A String result is the correlation header of the transaction to join.
 * The demarcator then continues that transaction on the current thread, under the thread's name.
 * Nothing is done at method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Starts a multithreaded transaction on this thread: the custom activity that the method handles
 * carries the correlation header of the transaction it belongs to, and the thread continues that
 * transaction (ended by {@link MultithreadEndInterceptor}).
 */
public class MultithreadStartInterceptor extends AbstractInterceptor {

    private static final Logger logger = Logger.getLogger(MultithreadStartInterceptor.class.getName());

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int siteId) {
        // MultithreadEndInterceptor skips the same threads, so begin and end stay paired.
        if (CustomActivityHelper.isInstrumentedThread()) {
            return null;
        }
        // A site with no binding, or a call that fails the rules, starts nothing.
        InstrumentationRuleSet ruleSet = CustomActivityHelper.findInterceptorAt(siteId);
        // The return value and throwable are passed as null because the method has not yet run.
        if (ruleSet == null || !CustomActivityHelper.checkActivityRules(ruleSet.getActivityRules(), invokedObject, className, methodName, params, null, null)) {
            return null;
        }
        // Failures of the payload call are logged with this class's logger.
        Object activity = CustomActivityHelper.invokeWithLogging(ruleSet, invokedObject, className, methodName, params, null, null, logger);
        // A null or non-String payload result means there is no header, so no transaction is
        // joined.
        if (!(activity instanceof String)) {
            return null;
        }
        // Whatever the demarcator returns becomes the state of this call.
        return TransactionMonitorAgentService.getDemarcator().beginContinuingTransactionAndAddCurrentThread(
                (String) activity, Thread.currentThread().getName());
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] params,
                                   Throwable thrown, Object state, int siteId) {
    }

    /**
     * onMethodEndTracked is empty, and this reports that no end callback is wanted.
     */
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getMultithreadStartInterceptorId();
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }
}
