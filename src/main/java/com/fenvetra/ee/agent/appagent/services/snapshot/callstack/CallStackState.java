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

    boolean hasCapacity();

    void setSuspended(boolean value);

    CallStackState switchMode();
}
