package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

/**
 * The demarcator's store of running transaction contexts, keyed by their session keys.
 */
public interface ContextRegistry {

    TransactionContext4 findSession(String sessionId);

    String generateName(TransactionContext4 context, String providedValue);

    void putSession(SessionKey key, TransactionContext4 context);

    /** Keeps the context under that session key, for the calls that come back with the key. */
    void register(TransactionContext4 context, String sessionKey);

    TransactionContext4 getSession(SessionKey key);

    boolean removeSession(TransactionContext4 context);

    void bindName(String sessionId, String agentProvidedName, TransactionContext4 context);

    void updateTransaction(TransactionInfo entryToUpdate, String newName, TransactionContext4 liveContext);

    TransactionInfo createTransactionContext(TransactionContext4 context);

    void clear();

    /**
     * Registers the transaction that continues a caller (classic instrumentation) under the request id
     * that the caller handed on.
     */
    default void propagate(TransactionContext4 context, String requestData) {
        TransactionInfo info = new TransactionInfo(context, false, false, requestData);
        context.setTransactionInfo(info);
        putSession(info, context);
    }

    /**
     * The unique name of the current thread's transaction, made when it has none yet.
     */
    String getTransactionName();

    /**
     * Gives the current thread's transaction a unique name; false when there is none or its name
     * is locked.
     */
    boolean setTransactionName(String newName);
}
