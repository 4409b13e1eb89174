/*
 * Scheduled by HotspotMethodRegistry.flushAll with a 120-second delay. It logs the id set it was
 * given and then installs that set as the excluded ids of the registry's HotspotManager.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

import java.util.Set;

class HotspotRefreshTask
implements CleanupHook {
    final HotspotMethodRegistry owner;
    final Set entries;
    private static final String logPrefix;

    HotspotRefreshTask(HotspotMethodRegistry owner, Set entries) {
        this.owner = owner;
        this.entries = entries;
    }

    public void run() {
        HotspotMethodRegistry.getLogger().info(logPrefix + this.entries);
        // The set is a copy taken in flushAll before pendingIds was cleared, so ids added to the
        // registry later do not reach it.
        HotspotMethodRegistry.getCache(this.owner).setExcludedIds(this.entries);
    }

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        while (length > index) {
            int key;
            char[] target = chars;
            int pos = index;
            target[pos] = (char)(target[pos] ^ ((key = index % 5) < 3 ? (key == 0 ? 77 : (key == 1 ? 11 : 115)) : (key == 3 ? 50 : 101)));
            ++index;
        }
        logPrefix = new String(chars).intern();
    }
}
