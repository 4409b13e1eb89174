package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Registers the channel's node at once, trying again every {@value #RETRY_MS} ms until it is
 * registered or the channel shuts down.
 */
class RegistrationTask implements Runnable {
    static final long RETRY_MS = 10000;
    private static final Logger logger = Logger.getLogger(RegistrationTask.class);

    private final AppAgentConfiguration channel;

    RegistrationTask(AppAgentConfiguration channel) {
        this.channel = channel;
    }

    public void run() {
        RegistrationContext context = (RegistrationContext) channel.getConfigurationContext();
        while (!context.register() && !context.isShutdown()) {
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                logger.debug("Registration stopped");
                return;
            }
        }
    }
}
