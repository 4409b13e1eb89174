package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Options that a caller may hand on with a snapshot request when it starts one.
 */
public class SnapshotOptions {
}
