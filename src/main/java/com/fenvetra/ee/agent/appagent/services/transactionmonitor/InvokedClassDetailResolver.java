/*
 * Resolves a detail string for a method invocation by casting the context to
 * MethodInvocationContext, taking the invoked object from its execution environment and returning
 * that object's runtime class name as passed through SpringBeanInterceptor.resolveName; a call
 * with no invoked object yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;

import java.util.Map;

public class InvokedClassDetailResolver
extends BaseDetailResolver {
    public String resolveDetail(TransactionContext4 context, Map<String, String> properties) {
        // The cast throws ClassCastException for any context that is not a
        // MethodInvocationContext.
        MethodExecutionEnvironment environment = ((MethodInvocationContext)context).getExecutionEnvironment();
        if (environment.getInvokedObject() != null) {
            return this.getClassName(environment.getInvokedObject());
        }
        return null;
    }

    private String getClassName(Object invokedObject) {
        return SpringBeanInterceptor.resolveName(invokedObject.getClass().getName());
    }
}
