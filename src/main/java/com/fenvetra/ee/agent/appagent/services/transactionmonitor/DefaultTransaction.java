package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The reload that the {@link TimerRegistry} schedules when its patterns change: it installs the registry's
 * definitions again, while the registry is attached to an engine.
 */
class DefaultTransaction implements Runnable {
    private final TimerRegistry registry;

    DefaultTransaction(TimerRegistry registry) {
        this.registry = registry;
    }

    public void run() {
        if (TimerRegistry.getContext(registry) != null) {
            registry.forceReload();
        }
    }
}
