package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * What a queue entry-point binding carries: how to read the queue from the intercepted call.
 */
public interface QueueInterceptor {
    MethodInvocationDataGathererConfig getQueueArgument();
}
