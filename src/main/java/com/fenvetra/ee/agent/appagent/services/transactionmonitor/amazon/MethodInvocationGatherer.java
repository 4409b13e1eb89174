package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The configured data gatherer of a queue entry point, carried by its binding.
 */
public class MethodInvocationGatherer implements Interceptor, QueueInterceptor {
    private final MethodInvocationDataGathererConfig config;

    public MethodInvocationGatherer(MethodInvocationDataGathererConfig config) {
        this.config = config;
    }

    public MethodInvocationDataGathererConfig getQueueArgument() {
        return config;
    }
}
