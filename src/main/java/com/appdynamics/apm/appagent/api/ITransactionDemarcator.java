package com.appdynamics.apm.appagent.api;

/**
 * Marks where an application's business transactions and their external calls begin and end,
 * for the thread that calls it.
 */
public interface ITransactionDemarcator
{
    /** Begins a transaction on this thread; returns its handle, or null where none began. */
    String beginOriginatingTransactionAndAddCurrentThread(String transactionName, String threadName);

    boolean endOriginatingTransactionAndRemoveCurrentThread();

    /** Continues on this thread the transaction that a correlation header names; returns its handle. */
    String beginContinuingTransactionAndAddCurrentThread(String correlationHeader, String threadName);

    boolean endContinuingTransactionAndRemoveCurrentThread();

    boolean removeCurrentThreadFromTransaction(String transactionHandle, Throwable thrown);

    /** Begins an external call of the current transaction; returns the call's correlation id. */
    String beginExternalCall(String callName, String backendName, boolean async);

    void endExternalCall(boolean async, String exitCallDetail);
}
