package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

import java.util.List;

/**
 * How the demarcation API continues a transaction from an incoming correlation header.
 */
public interface CorrelationHandler {

    /**
     * Whether a transaction that came in over these exit calls is not continued here.
     */
    boolean isExcluded(List<ExitPointEntry> exitCalls);

    /**
     * The transaction that the header continues, or null when it names none.
     */
    TransactionContext4 createFromCorrelation(String correlationHeader);
}
