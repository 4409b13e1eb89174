package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorHandler;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * The transaction monitor's handler that the instrumentation service makes, over the common services, the
 * configuration channel and the scheduler that it is given.
 */
class DefaultTransactionMonitorHandler implements TransactionMonitorHandler {
    private final CommonServices commonServices;
    private final IConfigurationChannel configChannel;
    private final Scheduler scheduler;

    DefaultTransactionMonitorHandler(CommonServices commonServices, IConfigurationChannel configChannel,
                                     Scheduler scheduler) {
        this.commonServices = commonServices;
        this.configChannel = configChannel;
        this.scheduler = scheduler;
    }
}
