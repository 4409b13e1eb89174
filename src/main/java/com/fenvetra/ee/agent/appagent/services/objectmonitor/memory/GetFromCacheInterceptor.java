package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MonitorCore;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;

/**
 * Bound to a configured cache's get methods: hands the cache and the site to the cache registry, which resolves the
 * configured methods of the cache's class once.
 */
public class GetFromCacheInterceptor extends AFastMethodInterceptor {
    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }

    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        MonitorCore core = ObjectMonitorService.getMonitorCore();
        if (invokedObject != null && core != null) {
            core.getMemoryMonitor().getCacheRegistry().registerObject(invokedObject, siteId);
        }
        return null;
    }

    public void onMethodEnd(Object invokedObject, Object returnValue, String className, String methodName,
                            Object[] paramValues, Throwable thrown, Object state, int siteId) {
    }
}
