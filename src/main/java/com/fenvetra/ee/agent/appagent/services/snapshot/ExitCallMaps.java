package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.PooledMap;

import java.util.Map;

/**
 * The maps of snapshot exit calls that the snapshot service hands on: the pooled ones go back to their
 * pool once they are read.
 */
public final class ExitCallMaps {
    private ExitCallMaps() {
    }

    public static boolean isReleasable(Map<String, SnapshotExitCall> exitCalls) {
        return exitCalls instanceof PooledMap;
    }

    public static boolean isNestedReleasable(Map<String, Map<String, SnapshotExitCall>> exitCallsByTransaction) {
        return exitCallsByTransaction instanceof PooledMap;
    }
}
