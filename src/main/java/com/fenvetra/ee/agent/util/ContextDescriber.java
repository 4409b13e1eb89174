package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

/**
 * The short text by which a child transaction is named in its parent's records: its
 * transaction name and request GUID.
 */
public final class ContextDescriber {

    private ContextDescriber() {
    }

    public static String describe(TransactionContext4 context) {
        return context.getTransactionName() + "/" + context.getRequestGuid();
    }
}
