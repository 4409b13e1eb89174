package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Writes the transaction state of the current thread to a debug log, after the caller's message.
 */
public final class TransactionDebugLog {

    private TransactionDebugLog() {
    }

    public static void logState(Logger logger, String message, TransactionMonitor monitor) {
        if (logger.isDebugEnabled()) {
            logger.debug(message + monitor.getCurrentTransaction() + " " + monitor.getTransactionContext());
        }
    }
}
