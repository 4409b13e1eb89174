package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

/**
 * Ends a tracker's cycle each time it runs (every minute): its counters start again from zero.
 */
public class IdleCheckTask implements CleanupHook {

    private final AbstractCallStackTracker tracker;

    public IdleCheckTask(AbstractCallStackTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.finishCycle();
    }
}
