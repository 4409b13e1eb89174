package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** Rules on exit calls of snapshots. */
public class SnapshotExitCallUtils {

    /** An exit call with errors or nested asynchronous calls is kept whatever its duration. */
    public static boolean mustCapture(SnapshotExitCall exitCall) {
        return exitCall.getErrorCount() > 0 || exitCall.hasNestedAsyncCalls();
    }
}
