package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * The entry point of one intercepted method call. Each thread keeps one in its transaction
 * context and sets it anew for every call, so it is not handed on once the call is over.
 */
public class MethodInvocationContext implements TransactionContext4, ContextObject {

    protected MethodExecutionEnvironment invocationTarget;

    public void setInvocation(Object target, String className, String methodName, Object[] params) {
        this.invocationTarget = new MethodExecutionEnvironment(target, className, methodName, params);
    }

    public MethodInvocationContext forInvocation(Object target, String className, String methodName, Object[] params) {
        setInvocation(target, className, methodName, params);
        return this;
    }

    public MethodInvocationContext invoke(Object target, String className, String methodName, Object[] params) {
        return forInvocation(target, className, methodName, params);
    }

    public MethodExecutionEnvironment getInvocation() {
        return invocationTarget;
    }

    public MethodExecutionEnvironment getExecutionEnvironment() {
        return invocationTarget;
    }

    public MethodExecutionEnvironment getMethodInvocation() {
        return invocationTarget;
    }

    public void reset() {
        invocationTarget = null;
    }

    public boolean isReleasable() {
        return false;
    }
}
