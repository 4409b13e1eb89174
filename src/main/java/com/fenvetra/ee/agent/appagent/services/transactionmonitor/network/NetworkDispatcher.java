package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Collection;

/**
 * Hands the recorded network transactions on to the entry and the exit calls they belong to.
 */
public interface NetworkDispatcher {
    void dispatchEntry(NetworkTransaction transaction, TransactionContext2 invocationContext);

    void dispatch(TransactionContext2 invocationContext);

    void dispatchExitCalls(Collection<NetworkTransaction> transactions, ExitCall exitCall, SnapshotExitCall snapshotExitCall, Object context);
}
