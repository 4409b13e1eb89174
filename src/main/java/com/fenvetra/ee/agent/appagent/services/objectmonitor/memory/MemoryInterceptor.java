package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

/**
 * Hands the object that an instrumented method returns (the new object, for a constructor) to the memory monitor,
 * which tracks it as the object interceptor at the site describes.
 */
public class MemoryInterceptor extends AFastMethodInterceptor {
    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        return null;
    }

    public void onMethodEnd(Object invokedObject, Object returnValue, String className, String methodName,
                            Object[] paramValues, Throwable thrown, Object state, int siteId) {
        Object object = returnValue != null ? returnValue : invokedObject;
        if (thrown == null && object != null && ObjectMonitorService.getMemoryManager() != null) {
            ObjectMonitorService.getMemoryManager().trackObject(object, siteId, ApplicationDiagnosticDataType.MEMORY);
        }
    }
}
