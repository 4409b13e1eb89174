/*
 * Fixed holder for reaching a GUID tracker method. It keeps the class name, a method name used
 * with parameterTypes, a single-argument method name with its own types, the first argument to
 * pass, and an index. Each getter returns the constructor's value as given. The arrays are
 * returned without copying, so every caller shares and can change them.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * A static method of the GUID tracker to call: its class, its two-argument and one-argument
 * forms, the first argument they take, and its slot in the method caches.
 */
public class Profile {

    private final String className;
    private final String methodName;
    private final String singleArgMethodName;
    private final Class<?>[] parameterTypes;
    private final String argument;
    private final Class<?>[] singleArgParameterTypes;
    /**
     * The slot in the method caches that belongs to this profile; the constructor does not check
     * its range.
     */
    private final int index;

    public Profile(String className, String methodName, String singleArgMethodName, Class<?>[] parameterTypes,
                   String argument, Class<?>[] singleArgParameterTypes, int index) {
        this.className = className;
        this.methodName = methodName;
        this.singleArgMethodName = singleArgMethodName;
        this.parameterTypes = parameterTypes;
        this.argument = argument;
        this.singleArgParameterTypes = singleArgParameterTypes;
        this.index = index;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSingleArgMethodName() {
        return singleArgMethodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public String getArgument() {
        return argument;
    }

    public Class<?>[] getSingleArgParameterTypes() {
        return singleArgParameterTypes;
    }

    public int getIndex() {
        return index;
    }
}
