package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

/**
 * Ends the short cycle of a full tracker: its limits hold for each cycle.
 */
public class FlushTask implements CleanupHook {

    private final FullCallStackTracker tracker;

    public FlushTask(FullCallStackTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.finishCycle();
    }
}
