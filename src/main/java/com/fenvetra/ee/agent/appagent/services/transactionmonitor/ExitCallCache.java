package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

/**
 * The fast interceptor that the boot registry keeps for the exit calls of the transaction monitor:
 * bound once, at start, so that the instrumented sites find its slot.
 */
public class ExitCallCache extends AMethodInterceptor {

    public String getName() {
        return ExitCallCache.class.getSimpleName();
    }

    public String getDescription() {
        return getName();
    }
}
