package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

/**
 * Questions about the snapshot policy that a proxied request's snapshot runs under.
 */
final class SnapshotPolicyUtil
{
    static boolean isContinuing(SnapshotConfig2 policy)
    {
        return policy.getPolicy() == SnapshotPolicy.CONTINUING;
    }
}
