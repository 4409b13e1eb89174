package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

/**
 * Decides which transactions get their call stacks tracked, within the limits of a cycle.
 */
public interface CallStackState {

    void start();

    void stop();

    boolean tryStart(TransactionContext4 transactionContext);

    void onStart(TransactionContext4 transactionContext);

    /** The transaction's snapshot ended: it no longer counts against the limits. */
    void onEnd(TransactionContext4 transactionContext);

    /** Keeps the tracked elements of the transaction's snapshot until the cycle ends. */
    void captureTrackedElements(TransactionContext4 transactionContext);

    void setDeepCollectionEnabled(boolean enabled);

    void setMaxDepth(int maxDepth);

    boolean hasCapacity();

    void setSuspended(boolean value);

    CallStackState switchMode();
}
