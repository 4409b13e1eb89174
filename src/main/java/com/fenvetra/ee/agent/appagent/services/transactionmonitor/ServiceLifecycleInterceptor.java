package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.ServiceKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the services whose start waits for the application (the kernel's service lifecycle
 * callbacks) once the first call of the intercepted service method has returned.
 */
public class ServiceLifecycleInterceptor extends AbstractInterceptor {
    private static final AtomicBoolean started = new AtomicBoolean();

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues,
                                   Throwable thrown, Object state, int siteId) {
        if (started.compareAndSet(false, true)) {
            ServiceKernel.runCallbacks();
        }
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public String getName() {
        return ServiceLifecycleInterceptor.class.getSimpleName();
    }

    public String getDescription() {
        return getName();
    }
}
