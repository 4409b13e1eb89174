package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * The snapshot service that the kernel starts.
 */
public interface ISnapshotService extends SnapshotService {
}
