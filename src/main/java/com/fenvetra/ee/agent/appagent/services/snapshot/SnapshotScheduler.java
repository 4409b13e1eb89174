/*
 * Wires the snapshot serializer and dispatcher to a shared scheduler and passes
 * transaction-monitor events on to them. The constructor schedules three repeating tasks at once:
 * the serializer every SAMPLE_PERIOD_MS, the dispatcher every SnapshotManager2.SEND_INTERVAL_MS,
 * and the dispatcher's own created task every minute. Snapshot requests go to the serializer,
 * while segments and process snapshots go straight into the dispatcher's queues. start and stop
 * toggle the serializer, whose enabled flag also decides whether segments are queued.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SnapshotScheduler implements ServicePropertyListener {
    public static final long SAMPLE_PERIOD_MS = 10000;
    private static final Logger LOG = Logger.getLogger(decodeString(encodeChars("")));
    private static final long FLUSH_PERIOD_MS = 60000;
    private final SnapshotSerializer collector;
    private final SnapshotDispatcher sender;
    private ScheduledTask fastTask;
    private ScheduledTask syncTask;
    private ScheduledTask cleanupTask;
    private static final String[] strings = new String[]{decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))};

    // Single-character constants carry an extra XOR on their only char.
    private static char[] encodeChars(String s2) {
        char[] chars = s2.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 106);
        }
        return chars;
    }

    // Undoes the position-keyed XOR applied to the embedded string constants.
    private static String decodeString(char[] chars) {
        int mask = chars.length;
        int u = 0;
        do {
            char[] cArray = chars;
            int n = u;
            if (mask > n) {
                cArray = chars;
                int n2 = u = u;
                cArray[n2] = (char)(cArray[n2] ^ (u % 5 != 0 ? (u % 5 != 1 ? (u % 5 != 2 ? (u % 5 != 3 ? 106 : 10) : 108) : 62) : 22));
                ++u;
                continue;
            }
            break;
        } while (true);
        // Interning makes every decode of the same constant yield one shared String instance.
        return new String(chars).intern();
    }

    public SnapshotScheduler(Scheduler executor, SnapshotDispatcher sender, SnapshotSerializer collector) {
        this.sender = sender;
        this.collector = collector;
        // The first serializer run comes 20000 ms after construction, then one every 10000 ms.
        this.fastTask = executor.scheduleTask(collector, 20000L, SAMPLE_PERIOD_MS, AgentTimeUnit.MILLISECONDS);
        this.syncTask = executor.scheduleTask(sender, SnapshotManager2.SEND_INTERVAL_MS, SnapshotManager2.SEND_INTERVAL_MS, AgentTimeUnit.MILLISECONDS);
        this.cleanupTask = executor.scheduleTask(sender.createTask(), 60000L, 60000L, AgentTimeUnit.MILLISECONDS);
        LOG.info((Object)(strings[5] + SnapshotManager2.SEND_INTERVAL_MS + ""));
    }

    public void start() {
        this.collector.start();
    }

    public void stop() {
        this.collector.stop();
        // Besides the serializer dropping its pending requests and disabling itself, the
        // dispatcher's queues are emptied too.
        this.sender.clearQueues();
    }

    public void forward(SnapshotRequest request) {
        this.collector.submit(request);
    }

    public void onRequestSegment(RequestSegmentData e) {
        try {
            // Segments are queued only while the serializer is enabled, that is between start and
            // stop; any Throwable is logged here rather than thrown back to the monitoring caller.
            if (this.collector.isEnabled()) {
                this.sender.queueSegment(e);
            }
        }
        catch (Throwable t) {
            LOG.error((Object)strings[4], t);
        }
    }

    public void onProcessSnapshot(ProcessSnapshotData processSnapshotData) {
        try {
            this.sender.queueProcessSnapshot(processSnapshotData);
        }
        catch (Throwable t) {
            LOG.error((Object)strings[0], t);
        }
    }

    public int getCount() {
        // The size of the dispatcher's request queue, not a count kept by this class.
        return this.sender.getRequestSize();
    }

    public boolean isActive() {
        // Reports the dispatcher's memory-limit flag, not whether the scheduled tasks are running.
        return this.sender.isOverMemoryLimit();
    }

    public void servicePropertyChanged(String context, String key, String value) {
        LOG.info((Object)(strings[1] + key + strings[3] + value));
        // Every property change is logged, but only this one key changes state: it toggles the
        // dispatcher, with true passed to toBoolean as the default.
        if (key.equals(strings[2])) {
            this.sender.setEnabled(StringUtils.toBoolean(value, true));
        }
    }

    public void runPeriodicTasks() {
        LOG.info((Object)strings[7]);
        // Both periodic tasks must be cancelled, waiting 2000 each, before one last synchronous
        // serializer and dispatcher run; because of &&, syncTask is not cancelled at all when
        // fastTask's cancel fails, and the cleanup task stays scheduled either way.
        if (this.fastTask.cancel(2000) && this.syncTask.cancel(2000)) {
            LOG.info((Object)strings[8]);
            this.collector.run();
            this.sender.run();
            // The warning is skipped only when both cancels succeeded and
            // AgentCounters.controlCount is zero; otherwise it is logged even after the final
            // runs.
            if (AgentCounters.controlCount == 0) {
                return;
            }
        }
        LOG.warn((Object)strings[6]);
    }
}
