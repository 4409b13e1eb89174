/*
 * Tracks which transactions have an active snapshot, keyed by transaction id, and when each
 * finished one ended. startSnapshot builds a SnapshotTracker from a CollectionState and registers
 * it. checkCompletedSnapshots removes trackers that reached their recent-snapshot limit or their
 * interval, and records the end time in lastSnapshotTimes. expireStaleEntries drops end times
 * older than the sampler's size limit, read as minutes. A running count of registered trackers
 * backs isFull, and debug listeners are told when a snapshot starts and ends.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.DateFormatter;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SnapshotManager {
    private static final Logger logger;
    private static final String[] strings = {decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars("")), decryptString(decryptChars(""))};
    private final CallStackFilter callstackSampler;
    private final BoundedMap<Long, SnapshotTracker> activeSnapshots = new BoundedMap<>();
    private final BoundedMap<Long, ComponentId> lastSnapshotTimes = new BoundedMap<>();
    /**
     * Raised by registerSnapshot, lowered by removeSnapshot and read by isFull, so isFull never
     * has to size the map.
     */
    private volatile int snapshotCount = 0;

    static {
        logger = Logger.getLogger(decryptString(decryptChars("")));
    }

    public SnapshotManager(CallStackFilter callstackSampler) {
        this.callstackSampler = callstackSampler;
    }

    public boolean isFull() {
        // Full only once the count exceeds the limit: with a limit of 5, a sixth snapshot can
        // still start, and isFull becomes true after it.
        return SnapshotManager2.maxPendingSnapshots < this.snapshotCount;
    }

    public boolean hasSnapshot(long txId) {
        return this.activeSnapshots.containsKey(txId);
    }

    public SnapshotTracker getSnapshot(long txId) {
        return this.activeSnapshots.get(txId);
    }

    public boolean hasLastSnapshotTime(long txId) {
        return this.lastSnapshotTimes.containsKey(txId);
    }

    public void startSnapshot(SnapshotPolicy policy, TransactionContext tx, String policyName, CollectionState cs, String guid) {
        boolean sParam = AgentFlags.snapshotFlag;
        // The tracker receives only whether cs.getMaxSnapshots() is positive, not the number
        // itself.
        SnapshotTracker tracker = new SnapshotTracker(policy, tx, cs.getMaxSnapshots() > 0, guid);
        // The duration is in minutes, so 2 minutes becomes 120000 ms; the arithmetic is int, so
        // values above 35791 minutes overflow.
        tracker.setMinIntervalMs(cs.getDurationMinutes() * 60 * 1000);
        tracker.setMaxRecent(cs.getMaxRecentSnapshots());
        tracker.setMaxErrors(cs.getMaxErrorSnapshots());
        tracker.setPolicy(policy);
        tracker.setLabel(policyName);
        tracker.setMaxTotal(cs.getMaxTotalSnapshots());
        tracker.setIdentifier(guid);
        // The tracker is registered last, so it is fully configured before hasSnapshot or
        // getSnapshot can see it.
        registerSnapshot(tx, tracker);
        if (AgentFlags.flipCounter != 0) {
            AgentFlags.snapshotFlag = !sParam;
        }
    }

    private void registerSnapshot(TransactionContext tx, SnapshotTracker tracker) {
        this.activeSnapshots.put(tx.getId(), tracker);
        this.snapshotCount++;
        // The debug event is built only when listeners exist. Any exception is logged and
        // swallowed, so a listener problem cannot undo the registration already done above.
        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {
                AgentDebugSnapshotEvent event = new AgentDebugSnapshotEvent(strings[0]);
                event.setBusinessTransaction(tx);
                event.setDiagSessionGuid(tracker.getIdentifier());
                AgentDebugEventSender.getInstance().onEvent(event);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
    }

    public void checkCompletedSnapshots() {
        boolean bcIfBlock = AgentFlags.snapshotFlag;
        long now = Clock.currentTimeMillis();
        MapIterator iter = this.activeSnapshots.keyIterator();
        while (iter.hasNext()) {
            long txId = (Long) iter.next();
            SnapshotTracker tracker = this.activeSnapshots.get(Long.valueOf(txId));
            if (tracker != null) {
                long timeSinceLastSnapshot = now - tracker.getLastSnapshotTime();
                // A tracker finishes when its recent count reaches the maximum or its minimum
                // interval has passed. Example: an interval of 60000 ms, a last snapshot at 1000
                // and now at 61000 give 60000, which is at least 60000, so the tracker is removed.
                if (tracker.getRecentSnapshots() >= tracker.getMaxRecent() || timeSinceLastSnapshot >= tracker.getMinIntervalMs()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[5] + txId + strings[6] + DateFormatter.formatTimestamp(now) + "");
                    }
                    removeSnapshot(txId);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[7] + txId + strings[4] + DateFormatter.formatTimestamp(now) + "");
                    }
                    // Recording the end time makes hasLastSnapshotTime report this transaction
                    // until expireStaleEntries drops it.
                    this.lastSnapshotTimes.put(Long.valueOf(txId), new ComponentId(now));
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[8] + DateFormatter.formatTimestamp(now) + "" + txId);
                        if (bcIfBlock) {
                            tracker.resetCounters();
                        }
                    }
                } else {
                    // Trackers that stay active have their counters reset at each check, so their
                    // counts start over between checks.
                    tracker.resetCounters();
                }
            }
            if (bcIfBlock) {
                return;
            }
        }
    }

    private void removeSnapshot(long txId) {
        SnapshotTracker tracker = this.activeSnapshots.remove(Long.valueOf(txId));
        // Called only for an id whose tracker was just found, so the count stays matched with the
        // map and the tracker used below is not null.
        this.snapshotCount--;
        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {
                AgentDebugSnapshotEvent event = new AgentDebugSnapshotEvent(strings[2]);
                event.setBusinessTransaction(tracker.getTransaction());
                event.setDiagSessionGuid(tracker.getIdentifier());
                event.setEventObject(strings[3] + tracker.getRecentSnapshots() + strings[1] + tracker.getMaxRecent());
                AgentDebugEventSender.getInstance().onEvent(event);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }
    }

    public void expireStaleEntries() {
        boolean bcIfBlock = AgentFlags.snapshotFlag;
        long now = Clock.currentTimeMillis();
        MapIterator iter = this.lastSnapshotTimes.keyIterator();
        while (iter.hasNext()) {
            long key = (Long) iter.next();
            long lastSnapshot = this.lastSnapshotTimes.get(Long.valueOf(key)).getValue();
            // The size limit is read as minutes: 5 gives 300000 ms, so an entry that ended at 0 is
            // removed once now is past 300000.
            if (now - lastSnapshot > this.callstackSampler.getSizeLimit() * 60 * 1000) {
                this.lastSnapshotTimes.remove(Long.valueOf(key));
            }
            if (bcIfBlock) {
                return;
            }
        }
    }

    public boolean isSnapshotActive(long reqId) {
        return this.activeSnapshots.get(Long.valueOf(reqId)) != null;
    }

    private static char[] decryptChars(String str) {
        char[] carr = str.toCharArray();
        int carrLength = carr.length;
        // Only a one-char input is changed, by XOR with a single char; empty or longer inputs come
        // back as their plain char array.
        if (carrLength == 1) {
            carr[0] = (char) (carr[0] ^ 'r');
        }
        while (true) {
            return carr;
        }
    }

    // XOR-decodes an obfuscated string constant
    private static String decryptString(char[] carr) {
        int carrLength = carr.length;
        char[] carr2 = carr;
        // Same in-place XOR with a five-char key repeated by i % 5, applied to the output of
        // decryptChars.
        for (int i = 0; carrLength > i; i++) {
            carr2[i] = (char) (carr2[i] ^ "p^)~r".charAt(i % 5));
        }
        return new String(carr2).intern();
    }
}
