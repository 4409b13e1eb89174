/*
 * Periodically re-arms memory tracking for the object ids the controller asks to follow. The
 * constructor reads a poll interval and two timeouts from the given properties and subscribes to
 * changes of the same three property names. start stores the MonitorCore and schedules this task
 * on the agent scheduler, and each run calls pollTrackedObjects. A poll snapshots the tracked ids
 * and asks the core's object tracker to schedule tracking and sampling with the configured
 * timeouts. The same id set decides how readings are classified through isAlertable and
 * isHighUsage.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ReportPolicy;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MonitorCore;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MemoryConstants;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedCollection;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MemoryTrackingTask implements ReportPolicy, ServicePropertyListener, CleanupHook
{
    private static Logger logger;
    /**
     * The poll interval is in minutes; the two timeouts below are in seconds.
     */
    private static final int DEFAULT_POLL_INTERVAL = 30;
    private static final int DEFAULT_FIRST_TIMEOUT = 60;
    private static final int DEFAULT_SECOND_TIMEOUT = 120;
    private final AgentContext configProvider;
    /**
     * Null until start is called, which servicePropertyChanged relies on.
     */
    private ScheduledTask pollTask;
    private MonitorCore memoryService;
    private int pollIntervalMinutes;
    private int firstTimeoutSeconds;
    private int secondTimeoutSeconds;
    /**
     * Read by the scheduler thread during polls and changed by the track, untrack and clear calls.
     */
    private final Set<Long> trackedIds;
    private static final String[] strings = { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

    static {
        MemoryTrackingTask.logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    public MemoryTrackingTask(final AgentContext configProvider, final Map<String, String> props) {
        super();
        this.configProvider = configProvider;
        // The id set is created with a bound of 500 entries.
        this.trackedIds = new BoundedCollection<Long>(500, MemoryTrackingTask.strings[1], MemoryTrackingTask.strings[4]);
        final String[] names = { MemoryTrackingTask.strings[3], MemoryTrackingTask.strings[0], MemoryTrackingTask.strings[2] };
        // The listener is registered for the same three names that loadConfig reads, so later
        // changes reach servicePropertyChanged.
        configProvider.getServices().getConfigManager().registerConfigPropertyChangeListener(MemoryTrackingTask.strings[1], names, this);
        this.loadConfig(props);
    }

    private void loadConfig(final Map<String, String> props) {
        // Each value falls back to 30, 60 or 120 when parseIntOrDefault does not yield a number.
        this.pollIntervalMinutes = StringUtils.parseIntOrDefault(props.get(MemoryTrackingTask.strings[3]), DEFAULT_POLL_INTERVAL);
        this.firstTimeoutSeconds = StringUtils.parseIntOrDefault(props.get(MemoryTrackingTask.strings[0]), DEFAULT_FIRST_TIMEOUT);
        this.secondTimeoutSeconds = StringUtils.parseIntOrDefault(props.get(MemoryTrackingTask.strings[2]), DEFAULT_SECOND_TIMEOUT);
    }

    public void start(final MonitorCore service) {
        this.memoryService = service;
        // The memory service must be stored before scheduling, because each poll reads it.
        this.schedulePoll();
    }

    private void schedulePoll() {
        // Values are converted to seconds. For example, a 30-minute interval gives a period of 30
        // * 60 = 1800 seconds, after an initial delay of MemoryConstants.initialDelayMinutes * 60
        // seconds.
        this.pollTask = AgentConfiguration.getScheduler().schedule(this, MemoryConstants.initialDelayMinutes * 60, this.pollIntervalMinutes * 60, AgentTimeUnit.SECONDS);
    }

    public boolean track(final long id) {
        // Set semantics apply: adding an id that is already tracked returns false.
        return this.trackedIds.add(id);
    }

    public boolean untrack(final long id) {
        // Returns false when the id was not tracked.
        return this.trackedIds.remove(id);
    }

    public void clearTracked() {
        this.trackedIds.clear();
    }

    /** The readings of an object that the controller tracks are reported as alerts. */
    public boolean isAlertable(final long id) {
        return this.trackedIds.contains(id);
    }

    /** Those of an object not tracked yet as high usage. */
    public boolean isHighUsage(final long id) {
        return !this.trackedIds.contains(id);
    }

    public void servicePropertyChanged(final String key, final String name, final String value) {
        final boolean flag = AgentFlags.controlFlag;
        MemoryTrackingTask.logger.info(MemoryTrackingTask.strings[10] + name + MemoryTrackingTask.strings[12] + value + "");
        if (MemoryTrackingTask.strings[3].equals(name)) {
            // An unparsable value keeps the current interval. Before start, only the field
            // changes, and the new value takes effect when start schedules the task.
            this.pollIntervalMinutes = StringUtils.parseIntOrDefault(value, this.pollIntervalMinutes);
            if (this.pollTask == null) {
                return;
            }
            MemoryTrackingTask.logger.info(MemoryTrackingTask.strings[11] + this.pollIntervalMinutes);
            // The running schedule is cancelled and replaced. Because schedulePoll uses the
            // initial delay again, the next poll comes after that delay rather than after the new
            // period.
            this.pollTask.cancel(false);
            this.schedulePoll();
            // When AgentFlags.controlFlag is false, the method returns after the branch that
            // matched; otherwise it goes on to test the remaining names.
            if (!flag) {
                return;
            }
        }
        if (MemoryTrackingTask.strings[0].equals(name)) {
            // An unparsable value keeps the current timeout.
            this.firstTimeoutSeconds = StringUtils.parseIntOrDefault(value, this.firstTimeoutSeconds);
            if (!flag) {
                return;
            }
        }
        if (MemoryTrackingTask.strings[2].equals(name)) {
            this.secondTimeoutSeconds = StringUtils.parseIntOrDefault(value, this.secondTimeoutSeconds);
        }
    }

    public void run() {
        try {
            // Any Throwable is logged and caught here, so a failing poll does not propagate out of
            // run into the scheduler.
            this.pollTrackedObjects();
        }
        catch (Throwable e) {
            MemoryTrackingTask.logger.error(MemoryTrackingTask.strings[13], e);
        }
    }

    public void pollTrackedObjects() {
        final boolean flag = AgentFlags.controlFlag;
        // Nothing is scheduled until the config channel is initialized and the agent is enabled.
        if (!this.configProvider.getServices().getConfigManager().getIConfigChannel().isInitializedAndAgentEnabled()) {
            return;
        }
        if (this.trackedIds.size() > 0) {
            // Looping over a copy lets track and untrack change trackedIds during the poll without
            // disturbing the iteration.
            final Set<Long> copy = new HashSet<Long>(this.trackedIds);
            MemoryTrackingTask.logger.info(MemoryTrackingTask.strings[6] + copy + MemoryTrackingTask.strings[9] + this.firstTimeoutSeconds + MemoryTrackingTask.strings[5] + this.secondTimeoutSeconds + "");
            for (final Long id : copy) {
                // The timeouts are converted to milliseconds: the defaults of 60 and 120 seconds
                // become 60000 and 120000.
                this.memoryService.getObjectTracker().scheduleTracking(id.longValue(), MemoryTrackingTask.strings[8], this.firstTimeoutSeconds * 1000, -1L);
                this.memoryService.getObjectTracker().scheduleSampling(id.longValue(), MemoryTrackingTask.strings[7], this.secondTimeoutSeconds * 1000, -1L);
                // When AgentFlags.controlFlag is set, only the first id in the snapshot is
                // scheduled.
                if (flag) {
                    break;
                }
            }
        }
    }
    
    private static char[] toXorChars(final String in) {
        final char[] value = in.toCharArray();
        int mask = 56;
        // Only a one-character input is XORed here, with mask 56; longer inputs are returned
        // unchanged.
        if (value.length == 1) {
            final char[] array = value;
            final int n = 0;
            array[n] ^= (char)mask;
        }
        return value;
    }
    
    // Decodes a string XOR-ed with a repeating five-value key.
    private static String xorDecode(final char[] value) {
        int mask;
        for (int i = 0, l = value.length; i < l; ++i) {
            // The key value depends on the position modulo 5. For example, index 6 gives 6 % 5 =
            // 1, so it uses mask 108.
            switch (i % 5) {
                case 0: {
                    mask = 110;
                    break;
                }
                case 1: {
                    mask = 108;
                    break;
                }
                case 2: {
                    mask = 102;
                    break;
                }
                case 3: {
                    mask = 6;
                    break;
                }
                default: {
                    mask = 56;
                    break;
                }
            }
            final char[] array = value;
            final int n = i;
            array[n] ^= (char)mask;
        }
        return new String(value).intern();
    }
}
