package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.javaspecific.CleanupHook;

/**
 * Run once the classes of the counters are retransformed: their counters are done with, and the
 * tracker drops them.
 */
class SubscriptionTask implements CleanupHook {

    private final BoundedMap<String, BoundedCounter<Integer>> counters;
    private final SafetyTaskManager tracker;

    SubscriptionTask(BoundedMap<String, BoundedCounter<Integer>> counters, SafetyTaskManager tracker) {
        this.counters = counters;
        this.tracker = tracker;
    }

    public void run() {
        for (String key : counters.keySet()) {
            tracker.unregister(key);
        }
    }
}
