package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;

/**
 * The entry point that a POJO match point resolves to when it only marks calls and starts no
 * transaction: it carries no request data and no settings.
 */
class SkippedEntryPointContext implements TransactionContext4 {

    public boolean isReleasable() {
        return false;
    }
}
