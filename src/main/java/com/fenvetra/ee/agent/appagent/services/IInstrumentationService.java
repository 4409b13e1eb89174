/*
 * Extends the kernel's service contract with two factory methods. The instrumentation service can
 * therefore be started like any other service and also builds the objects that the log monitor and
 * the transaction monitor work through.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitorAppender;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorHandler;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * The instrumentation service: a service of the kernel that also makes the log monitor's appender and the
 * transaction monitor's handler.
 */
public interface IInstrumentationService extends Service {
    /**
     * Here threadName comes before contextProp, the reverse of their order in
     * DefaultLogMonitorAppender's constructor.
     */
    LogMonitorAppender createLogMonitorAppender(AgentLogger agentLogger, String objProp, String objName,
                                                String threadProp, String threadName, String contextProp);

    /**
     * Takes the common services, the channel to the controller and the scheduler that the returned
     * handler works over.
     */
    TransactionMonitorHandler createTransactionMonitorHandler(CommonServices eUMTransactionManager,
                                                              IConfigurationChannel configChannel, Scheduler scheduler);
}
