package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * The tracker methods that a GUID tracker class offers: start takes the tracker name and the GUID,
 * end takes the tracker name.
 */
enum GUIDContextTrackerMethod {
    START(2), END(1);

    private final int parameterCount;

    GUIDContextTrackerMethod(int parameterCount) {
        this.parameterCount = parameterCount;
    }

    /** @return the tracker method that a configured method of this name and parameter count is, or null */
    static GUIDContextTrackerMethod getAndValidateTrackerMethod(String methodName, int parameterCount) {
        if (methodName == null || methodName.isEmpty()) {
            return null;
        }
        for (GUIDContextTrackerMethod method : values()) {
            if (method.parameterCount == parameterCount) {
                return method;
            }
        }
        return null;
    }
}
