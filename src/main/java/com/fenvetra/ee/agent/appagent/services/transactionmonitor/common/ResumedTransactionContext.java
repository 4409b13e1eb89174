package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

/**
 * A transaction that the demarcation API resumes on this thread, in the business transaction
 * of the one it continues, with the settings of this thread.
 */
class ResumedTransactionContext extends TransactionContext4 {

    ResumedTransactionContext(TransactionContext parentContext) {
        super(parentContext, TransactionMonitor.getInstance().getTransactionContext().getSettings());
    }
}
