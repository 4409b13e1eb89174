package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * One rule that decides whether a transaction of a business transaction is snapshotted.
 */
public interface SnapshotStrategy {

    SnapshotConfig2 evaluate(TransactionContext4 context, long btId);

    SnapshotPolicy getPolicy();

    void updateConfigurations(BTConfigurations configurations);
}
