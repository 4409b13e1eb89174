package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;

/**
 * The kernel service that monitors the application's business transactions.
 */
public interface TransactionMonitoringService extends Service {
}
