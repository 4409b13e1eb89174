package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The state of the rule that asked for a snapshot (a diagnostic session or an SLA throttle),
 * carried with the snapshot decision and the request.
 */
public interface SnapshotPolic2 {
}
