package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.ExitInstrumentation;
import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * Hands the end of a call to the data gatherers that {@link TransactionMonitorBootstrap2} attached to the
 * instrumentation of that method (found by the engine's id of the instrumented method).
 */
public class InvocationDataDispatcher {

    public static void dispatch(MonitorCallback callback, Object invoked, String className, String methodName,
                                Object[] paramValues, Throwable thrown, Object returnValue, int methodId) {
        ProbeSet entry = TransactionMonitorBootstrap2.findEntryPoint(methodId);
        if (entry == null) {
            return;
        }
        for (InterceptorBinding binding : entry.getInterceptorBindings()) {
            if (!(binding instanceof ExitInstrumentation)) {
                continue;
            }
            for (Object item : ((ExitInstrumentation) binding).getAttachments()) {
                if (item instanceof TransactionDataItem) {
                    callback.gatherData(((TransactionDataItem) item).getConfig(), invoked, className, methodName,
                            paramValues, thrown, returnValue);
                }
            }
        }
    }
}
