/*
 * Runs as a periodic job over the counter map it shares with a SafetyTaskManager. Each run does
 * one of two things. If the map is empty, it cancels that manager's schedule. Otherwise it copies
 * the map and passes the copy to the manager's submitRefresh, logging any InstrumentationException
 * rather than rethrowing it.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Periodic task that resubmits the currently tracked counters, or cancels the
 * schedule when none are left
 */
class RefreshTask implements CleanupHook {
    private static final Logger logger = Logger.getLogger(xorToString(xorChars("")));

    /**
     * This is the manager's own map object, not a copy, so entries added or removed through the
     * manager show up on the next run.
     */
    private BoundedMap<String, BoundedCounter<Integer>> counters;
    private SafetyTaskManager tracker;

    private static final String suffix = xorToString(xorChars(""));

    RefreshTask(BoundedMap<String, BoundedCounter<Integer>> counter, SafetyTaskManager tracker) {
        this.counters = counter;
        this.tracker = tracker;
    }

    /**
     * Submits a copy of the current counters, or cancels when there are none.
     */
    public void run() {
        if (counters.isEmpty()) {
            tracker.cancel();
        } else {
            // A new map is filled on each run, so later changes to the live map do not appear in
            // what is submitted.
            BoundedMap<String, BoundedCounter<Integer>> current =
            new BoundedMap<String, BoundedCounter<Integer>>();
            current.putAll(counters);

            try {
                tracker.submitRefresh(current);
            } catch (InstrumentationException e) {
                // A failed submit is only logged and the schedule is left active, so the next tick
                // submits again.
                e.log(logger, this.getClass().getSimpleName() + suffix);
            }
        }
    }

private static char[] xorChars(String str) {char[] chars = str.toCharArray();if (chars.length == 1) chars[0] ^= 99;return chars;}private static String xorToString(char[] chars){int len = chars.length;for (int i = 0; i < len; i++) {chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 32 : (i % 5 == 1) ? 91 : (i % 5 == 2) ? 64 : (i % 5 == 3) ? 72 : 99));}return new String(chars).intern();}}
