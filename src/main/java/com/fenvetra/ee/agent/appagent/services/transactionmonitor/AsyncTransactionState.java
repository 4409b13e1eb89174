/*
 * Adds the interceptor bindings for the async rules to a session that the caller has already
 * opened, as one part of the monitor's exit instrumentation. It neither begins nor commits that
 * session. The rules come from the transaction monitor's current async configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.ExitInstrumentation;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;

/**
 * The asynchronous-transaction rules in the monitor's exit instrumentation: while no async config
 * service binds them in its own session (classic instrumentation), the rules that end an async
 * transaction at a method have {@link AsyncTransactionInterceptor} bound there.
 */
final class AsyncTransactionState {

    /**
     * Only the static method is used, so no instances are made.
     */
    private AsyncTransactionState() {
    }

    static void apply(ConfigDataSource config, InstrumentationSession session) throws InstrumentationException {
        AsyncTransactionConfigs configs = TransactionMonitorAgentService.getTransactionMonitor().getAsyncTransactionConfigs();
        // Adds nothing when there are no rules, or when a correlation manager is present; in
        // either case the session is left untouched.
        if (configs == null || configs.getAsyncTransactionConfigs() == null
                || TransactionMonitorAgentService.getCorrelationManager() != null) {
            return;
        }
        for (AsyncTransactionConfig rule : configs.getAsyncTransactionConfigs()) {
            POJOMethodDefinition method = rule.getMethodDefinition();
            // Only class-method demarcation rules that carry a method definition get a binding;
            // every other rule is skipped. Errors from add reach the caller, who owns the session.
            if (rule.getConfigType() == AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION && method != null) {
                session.add(new ExitInstrumentation(method.getMatchType(), method.getClassName(),
                        method.getMethodName(), method.getMethodParameterTypes(), AsyncTransactionInterceptor.class));
            }
        }
    }
}
