package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;

/**
 * Puts the queue and notification interceptors in place when the amazon exit delegate starts:
 * binds the interceptor instances, then applies the registrar's rules.
 */
class QueueDiscoveryTask {
    private final InterceptorRegistrar registrar;

    QueueDiscoveryTask(AgentContext agentContext) {
        this.registrar = new InterceptorRegistrar(agentContext);
    }

    void initialize() {
        registrar.registerInterceptors();
    }

    void scheduleRefresh() {
        registrar.start();
    }
}
