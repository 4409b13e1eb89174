/*
 * Binds the MongoDB interceptors into the fast-interceptor registry when the service starts, and
 * exposes one configuration object for them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractLifecycleService;

/**
 * The MongoDB exit delegate: binds the command-listener interceptors and holds their settings.
 */
public class MongoDBExitPointDelegate extends AbstractLifecycleService {
    /**
     * Created with the delegate and never replaced, so every caller of getConfiguration shares
     * this one object.
     */
    private final ExitCallConfiguration configuration = new ExitCallConfiguration();

    public ExitCallConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void start(AgentContext agentContext, SnapshotService snapshotService) {
        // Each start binds four fresh interceptors: one each for the started, succeeded and failed
        // events, and one for cleanup.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CommandStartListenerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CommandSucceededListenerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CommandFailedInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new LastDitchCleanupInterceptor());
    }

    @Override
    protected String getName() {
        // Uses the simple class name, so a subclass reports its own name.
        return getClass().getSimpleName();
    }
}
