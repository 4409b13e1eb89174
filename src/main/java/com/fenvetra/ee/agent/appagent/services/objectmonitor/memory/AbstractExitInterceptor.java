package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ExitInstrumentation;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MonitorCore;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

import java.util.HashMap;

/**
 * Bound to the constructor of a configured cache: at its end, records the new cache as a memory object of the
 * cache's configuration (the state that the binding carries), and has the cache registry resolve its get and set
 * methods.
 */
public class AbstractExitInterceptor extends AMethodInterceptor {
    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName,
                                   Object[] paramValues, Throwable thrown, Object state, int siteId) {
        Object cache = getCache(invokedObject, returnValue);
        MonitorCore core = ObjectMonitorService.getMonitorCore();
        if (thrown != null || cache == null || core == null) {
            return;
        }
        for (InterceptorBinding binding : core.getSite(siteId).getBindings()) {
            if (!(binding instanceof ExitInstrumentation)) {
                continue;
            }
            for (Object item : ((ExitInstrumentation) binding).getAttachments()) {
                if (item instanceof MemoryCacheState) {
                    MemoryCacheState cacheState = (MemoryCacheState) item;
                    core.getMemoryMonitor().getCacheRegistry().applyConfiguration(cacheState.getConfiguration(), cache.getClass());
                    ObjectMonitorService.getMemoryManager().addRecord(new MemoryObjectInfo(cache, cacheState.name, cacheState.name,
                            cacheState.identifier, new HashMap<String, String>(1), cacheState.id, ApplicationDiagnosticDataType.MEMORY));
                }
            }
        }
    }

    /** The cache that the call made: the new object. */
    protected Object getCache(Object invokedObject, Object returnValue) {
        return invokedObject;
    }
}
