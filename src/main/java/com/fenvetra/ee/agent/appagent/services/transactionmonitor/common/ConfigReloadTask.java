package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Reloads the activity configurations of a context on the scheduler's thread, once the list of
 * async frameworks changed while the agent was loading.
 */
class ConfigReloadTask implements Runnable {

    private final EUMContext context;

    ConfigReloadTask(EUMContext context) {
        this.context = context;
    }

    public void run() {
        context.refresh();
    }
}
