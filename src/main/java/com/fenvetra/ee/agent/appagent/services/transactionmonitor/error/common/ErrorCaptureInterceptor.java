/*
 * Scans the arguments of the intercepted call at its begin and hands the first Throwable among
 * them to the transaction monitor's error recorder, wrapped by ErrorFactory.create with no
 * context. Since shouldCallOnMethodEnd answers false, nothing is done when the call ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

/**
 * Records the error that a provider's error callback is handed (its first Throwable argument) as an error of the
 * transaction monitor.
 */
public class ErrorCaptureInterceptor extends AMethodInterceptor {

    @Override
    public void onMethodBegin(MethodExecutionEnvironment environment) {
        Object[] params = environment.getParamValues();
        // A null argument array counts as no arguments. The return after recording means a call
        // passing two throwables records only the first.
        for (int i = 0; params != null && i < params.length; i++) {
            if (params[i] instanceof Throwable) {
                TransactionMonitorAgentService.getTransactionMonitor().getErrorRecorder()
                        .record(ErrorFactory.create((Throwable) params[i], null));
                return;
            }
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }
}
