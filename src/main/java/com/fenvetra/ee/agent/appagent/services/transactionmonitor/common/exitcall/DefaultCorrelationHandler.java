package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

import java.util.List;

/**
 * Continues transactions by the agent's own correlation headers: a chain longer than the
 * header allows is not continued.
 */
public class DefaultCorrelationHandler implements CorrelationHandler {

    public boolean isExcluded(List<ExitPointEntry> exitCalls) {
        return exitCalls != null && CorrelationHelper.exceedsLimit(exitCalls);
    }

    public TransactionContext4 createFromCorrelation(String correlationHeader) {
        return CorrelationHelper.getIncomingTransaction(correlationHeader);
    }
}
