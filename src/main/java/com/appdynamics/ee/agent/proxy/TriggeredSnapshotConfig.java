package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

/**
 * The snapshot settings of a snapshot that a language agent took because the transaction it
 * continues is traced upstream.
 */
final class TriggeredSnapshotConfig
{
    static SnapshotConfig2 create()
    {
        return new SnapshotConfig2(true, SnapshotPolicy.CONTINUING.name(), SnapshotPolicy.CONTINUING, null, null);
    }
}
