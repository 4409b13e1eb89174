package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallSite;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The snapshot service as the kernel and the transaction monitors see it.
 */
public interface SnapshotService extends Service {

    void registerMethodCallType(String key, CallType callType, String name);

    /** Calls into the classes that the site selects are of that call type in call graphs. */
    void registerCallType(CallSite site, CallType callType);

    default void registerCallType(String key, CallType callType, String name) {
        registerMethodCallType(key, callType, name);
    }

    default void register(String key, CallType callType, String name) {
        registerMethodCallType(key, callType, name);
    }

    /** Whether calls of that key are already registered with their call type. */
    boolean isCallTypeRegistered(String key);

    default void registerEntryPoint(String key, CallType callType, String name) {
        registerMethodCallType(key, callType, name);
    }

    void recordExitCall(TransactionContext4 transactionContext4, SnapshotExitCall snapshotExitCall);

    /** The transaction starts: its snapshot policies decide whether its call stacks are sampled, from that root. */
    void recordCallStack(TransactionContext4 transactionContext4, RootNodeKey rootNodeKey);

    /** An exit call that took that long (ms) is recorded in the transaction's snapshot. */
    default void addExitCall(TransactionContext4 transactionContext4, SnapshotExitCall snapshotExitCall, int timeTakenInMillis) {
        snapshotExitCall.setTimeTakenInMillis(timeTakenInMillis);
        recordExitCall(transactionContext4, snapshotExitCall);
    }

    /** An exit call of the transaction begins: its snapshot accepts or skips it. */
    void handleExitCall(TransactionContext4 transactionContext4, TransactionExitPointType exitPointType, ExitCall exitCall);

    /** An exit call of the transaction ended: its snapshot keeps the call's record. */
    void addExitCall(TransactionContext4 transactionContext4, SnapshotExitCall snapshotExitCall, TransactionExitPointType exitPointType, ExitCall exitCall);

    /** The exit call that the transaction's snapshot holds is not recorded: it is let go. */
    void clearPending(TransactionContext4 transactionContext4);

    HotspotManager getHotspotManager();

    default HotspotManager getHotspotService() {
        return getHotspotManager();
    }

    boolean isDiagSessionActive(long btId);

    /** The diagnostic sessions of the business transactions, which say whether one is being snapshotted. */
    SnapshotManager getSessionManager();

    /** Sends the snapshot of a stalled or abandoned transaction at once, with its thread's stack when asked. */
    void captureSnapshot(TransactionContext4 transaction, TransactionContext3 request, IConfigurationChannel channel,
                         Thread thread, String message, int elapsedMillis, boolean includeStackTrace, long startTime,
                         int stallDurationMillis);

    default void createSnapshot(TransactionContext4 transaction, TransactionContext3 request, IConfigurationChannel channel,
                                Thread thread, String message, int elapsedMillis, boolean includeStackTrace, long startTime,
                                int stallDurationMillis) {
        captureSnapshot(transaction, request, channel, thread, message, elapsedMillis, includeStackTrace, startTime,
                stallDurationMillis);
    }

    /** The transaction ended: the snapshot taken of it, if any, gets its details and is sent. */
    void finishTransaction(TransactionContext4 transactionContext4);

    /** Drops the snapshot of the transaction, when an exit call of it cannot be named. */
    void cancelSnapshot(TransactionContext4 transaction);

    /** Exit calls at least this slow (ms) are kept in a snapshot. */
    int getThreshold();

    /** The snapshot request of the current thread's transaction, or null when none. */
    default SnapshotRequest getCurrentRequest() {
        TransactionContext4 session = com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService.getTransactionMonitor().getSession();
        return session == null ? null : session.getSnapshotRequest();
    }
}
