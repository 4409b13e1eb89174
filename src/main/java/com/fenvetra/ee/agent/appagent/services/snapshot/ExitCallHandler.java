package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * Cross-application snapshots: a transaction that continues the exit call of an upstream tier
 * that takes a snapshot gets one too, so that both ends of the call are seen.
 */
final class ExitCallHandler implements SnapshotStrategy {

    public SnapshotPolicy getPolicy() {
        return SnapshotPolicy.CROSS_APP_POLICY;
    }

    public void updateConfigurations(BTConfigurations configurations) {
    }

    public SnapshotConfig2 evaluate(TransactionContext4 context, long btId) {
        if (context.isContinuingSnapshot()) {
            return new SnapshotConfig2(true, null, SnapshotPolicy.CROSS_APP_POLICY, null, null);
        }
        return SnapshotConfig2.defaultInstance;
    }
}
