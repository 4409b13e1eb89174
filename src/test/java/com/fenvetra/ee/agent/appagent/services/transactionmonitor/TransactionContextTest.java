/*
 * Checks that a business transaction built from a controller id reports an active snapshot once
 * the snapshot manager has started a snapshot for a transaction with that id. Both the full
 * constructor and the short one that takes only the id are tested. The first context exists only
 * to start that snapshot under id 5.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.CollectionState;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * A business transaction made from the controller's id takes its snapshot state from the snapshot policy.
 */
public class TransactionContextTest {

    @Test
    public void transactionWithAnActiveSnapshotIsTraced() {
        SnapshotManager policy = new SnapshotManager(null);
        TransactionContext traced = new TransactionContext(1, TransactionEntryPointType.POJO, "orders", null);
        traced.setId(5);
        policy.startSnapshot(null, traced, "orders", new CollectionState(1, 1, 0, 0), "guid");

        assertTrue(new TransactionContext(1, TransactionEntryPointType.POJO, 5, "orders", null, null, policy)
                .isSnapshotActive());
        assertTrue(new TransactionContext(5, null, policy).isSnapshotActive());
    }
}
