/*
 * Checks the JVM for deadlocked threads on a fixed schedule and reports each new deadlock once.
 * Subclasses supply findDeadlockedThreadIds. attach schedules run, and each run reads ThreadInfo
 * with locked monitors and synchronizers for the returned ids. It builds a dump and a name list,
 * and reports only when at least one of those thread ids is new. The reported set is shared across
 * runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadDumpCollector;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadInfoWrapper;
import com.fenvetra.ee.agent.commonservices.MonitorGroup;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A monitor of the JVM's threads: once attached to its group it checks the threads on the scheduler
 * every {@value #CHECK_INTERVAL_SECONDS} s; threads that {@link #findDeadlockedThreadIds()} names are
 * reported to the group once, with the dump of their lock cycle.
 */
public abstract class ThreadMonitorBase implements Runnable {
    /**
     * Used both as the first delay and as the period of the schedule.
     */
    private static final long CHECK_INTERVAL_SECONDS = 5;

    protected final MonitorGroup group;
    protected final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    protected final AgentLogger logger;
    private final Scheduler scheduler;
    /**
     * Ids already reported. It is never cleared, so a thread that is reported once counts as known
     * on every later run.
     */
    private final Set<Long> reported = new HashSet<Long>();

    /**
     * The config channel is not stored.
     */
    protected ThreadMonitorBase(MonitorGroup group, Scheduler scheduler, IConfigurationChannel config, AgentLogger logger) {
        this.group = group;
        this.scheduler = scheduler;
        this.logger = logger;
    }

    /** @return the ids of the threads found stuck, or null when there are none */
    protected abstract long[] findDeadlockedThreadIds();

    protected void attach(MonitorGroup group) {
        // Each call schedules this object again with the same 5 s delay and period.
        scheduler.schedule(this, CHECK_INTERVAL_SECONDS, CHECK_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
    }

    public void run() {
        try {
            long[] ids = findDeadlockedThreadIds();
            // null means no deadlock. An empty array goes on but reports nothing, because known
            // stays true and the loop has no items.
            if (ids == null) {
                return;
            }
            ThreadDumpCollector collector = new ThreadDumpCollector();
            StringBuilder names = new StringBuilder();
            boolean known = true;
            // getThreadInfo with true, true also fetches locked monitors and synchronizers. An
            // entry is null for a thread that has ended, and it is skipped.
            for (ThreadInfo info : threadBean.getThreadInfo(ids, true, true)) {
                if (info != null) {
                    collector.recordThread(new ThreadInfoWrapper(info));
                    names.append(names.length() == 0 ? "" : ", ").append(info.getThreadName());
                    // add returns false for an id seen before. Example: ids {7, 9}, where 7 was
                    // reported earlier: 7 leaves known true, 9 sets it false, and both names are
                    // reported.
                    known &= !reported.add(info.getThreadId());
                }
            }
            // Also true when every entry was null, so nothing is logged.
            if (known) {
                return;
            }
            StringWriter dump = new StringWriter();
            collector.dump(new PrintWriter(dump));
            logger.warn("Deadlocked threads: " + names + dump);
            group.report(EventType.AGENT_DIAGNOSTICS, "Deadlocked threads: " + names,
                    Collections.singletonMap("threadDump", dump.toString()));
        } catch (Throwable t) {
            logger.warn("Cannot check the threads for deadlocks: " + t, t);
        }
    }
}
