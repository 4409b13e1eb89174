package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Base of every interceptor that instrumented code calls through the boot-side dispatcher
 * ({@link FastInterceptorClassRegistryBoot}). The dispatcher calls onMethodBeginTracked at entry
 * and onMethodEndTracked at each exit; by default these hand a {@link MethodExecutionEnvironment}
 * to onMethodBegin and onMethodEnd.
 */
public abstract class AMethodInterceptor {

    public abstract String getName();

    public abstract String getDescription();

    /** The interceptor's id; -1 when it has none of its own. */
    public int getInterceptorId() {
        return -1;
    }

    /** Interceptors on one method are called in ascending priority at entry. */
    public int getPriority() {
        return 0;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public void onMethodBegin(MethodExecutionEnvironment environment) {
    }

    public void onMethodEnd(MethodExecutionEnvironment environment) {
    }

    /** Called at entry with the site id of the method; returns the state that onMethodEndTracked receives. */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        MethodExecutionEnvironment environment = new MethodExecutionEnvironment(invokedObject, className, methodName, paramValues);
        onMethodBegin(environment);
        return environment;
    }

    /** Called at each exit with the return value or the throwable, and the state that onMethodBeginTracked returned. */
    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues, Throwable thrown, Object state, int siteId) {
        MethodExecutionEnvironment environment = state instanceof MethodExecutionEnvironment
                ? (MethodExecutionEnvironment) state
                : new MethodExecutionEnvironment(invokedObject, className, methodName, paramValues);
        environment.setReturnValue(returnValue);
        environment.setThrownException(thrown);
        onMethodEnd(environment);
    }
}
