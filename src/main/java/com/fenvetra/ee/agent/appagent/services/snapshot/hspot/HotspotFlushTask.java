/*
 * Runs as a job against a HotspotManager and collects the class names of entries that carry flag
 * 80. It hands those names to the manager's call queue as pending classes. If the manager's
 * shutdown field was set, it then asks the queue to define everything. The field is read and reset
 * together under the manager's monitor, so one setting triggers at most one defineAll.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.CleanupHook;

import java.util.HashSet;
import java.util.Iterator;

class HotspotFlushTask
implements CleanupHook {
    final HotspotManager cache;
    private static final String logMessage;

    HotspotFlushTask(HotspotManager manager) {
        this.cache = manager;
    }

    public void run() {
        int lc = AgentFlags.loopGuard;
        Iterator methodFlags = HotspotManager.getTransformationIds(this.cache).iterator();
        HashSet<String> classNames = new HashSet<String>();
        while (methodFlags.hasNext()) {
            HotspotEntry flagSet = (HotspotEntry)methodFlags.next();
            if (flagSet.hasFlag(80)) {
                classNames.add(flagSet.className);
                // A negative throttle value is reset to zero only when a flag-80 entry is found,
                // and the debug message is logged at each such reset.
                if (HotspotManager.getThrottle(this.cache).get() < 0) {
                    HotspotManager.getThrottle(this.cache).set(0);
                    if (HotspotManager.getLogger().isDebugEnabled()) {
                        HotspotManager.getLogger().debug(logMessage);
                    }
                }
            }
            // When AgentFlags.loopGuard is nonzero, the loop ends after the first entry.
            if (lc == 0) continue;
            break;
        }
        // The set removes duplicates, so a class with several flagged entries is passed once; the
        // set may be empty when no entry has the flag.
        HotspotManager.getCallQueue(this.cache).addPendingClasses(classNames);
        boolean defineAll;
        synchronized (this.cache) {
            // Reading and clearing in one synchronized block means a concurrent setter is either
            // seen now or left for the next run, never lost.
            defineAll = this.cache.shutdown;
            this.cache.shutdown = false;
        }
        if (defineAll) {
            HotspotManager.getCallQueue(this.cache).defineAll(true);
        }
    }

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        while (length > index) {
            int key;
            char[] target = chars;
            int pos = index;
            target[pos] = (char)(target[pos] ^ ((key = index % 5) < 3 ? (key == 0 ? 44 : (key == 1 ? 75 : 105)) : (key == 3 ? 36 : 118)));
            ++index;
        }
        logMessage = new String(chars).intern();
    }
}
