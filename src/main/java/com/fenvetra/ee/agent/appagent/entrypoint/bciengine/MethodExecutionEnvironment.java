package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * One execution of an instrumented method as an interceptor sees it: the invoked object, the
 * class and method names, the parameters, and at the end the return value or thrown exception.
 */
public class MethodExecutionEnvironment {
    private final Object invokedObject;
    private final String className;
    private final String methodName;
    private final Object[] paramValues;
    private Object returnValue;
    private Throwable thrownException;

    public MethodExecutionEnvironment(Object invokedObject, String className, String methodName, Object[] paramValues) {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
        this.paramValues = paramValues;
    }

    public Object getInvokedObject() {
        return invokedObject;
    }

    public String getClassName() {
        return className;
    }

    /** The class name, or the invoked object's class name when none was given. */
    public String safeGetClassName() {
        if (className != null) {
            return className;
        }
        return invokedObject == null ? "" : invokedObject.getClass().getName();
    }

    public String getMethodName() {
        return methodName;
    }

    public String getClassAndMethodName() {
        return safeGetClassName() + "." + methodName;
    }

    public Object[] getParamValues() {
        return paramValues;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    public Throwable getThrownException() {
        return thrownException;
    }

    public void setThrownException(Throwable thrownException) {
        this.thrownException = thrownException;
    }

    /** One line that names a call for log messages: the class, the method, the invoked object and the parameters. */
    public static String toString(Object invokedObject, String className, String methodName, Object[] params) {
        String name = className != null ? className : invokedObject == null ? "" : invokedObject.getClass().getName();
        return name + "." + methodName + " on " + invokedObject + " with " + java.util.Arrays.toString(params);
    }

    /** The same line, followed by the call's outcome: the exception it threw, else its return value. */
    public static String toString(Object invokedObject, String className, String methodName, Object[] params,
                                  Throwable thrown, Object returnValue) {
        String call = toString(invokedObject, className, methodName, params);
        return thrown != null ? call + " threw " + thrown : call + " returned " + returnValue;
    }
}
