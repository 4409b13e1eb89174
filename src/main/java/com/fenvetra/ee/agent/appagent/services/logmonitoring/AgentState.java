package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.Flushable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The state of a log monitor: the count of what it captured since the last flush against its
 * limit, the flusher that hands the captured lines on, and the {@link LogFlushTask} that flushes
 * them periodically until the limit is exceeded or the monitor is stopped.
 */
class AgentState {

    private final Monitor monitor;
    private final Flushable logFlusher;
    private final Logger logger;
    private volatile boolean stopped = false;

    AgentState(int limit, Flushable logFlusher, Logger logger) {
        this.monitor = new Monitor(limit);
        this.logFlusher = logFlusher;
        this.logger = logger;
    }

    void start(Scheduler scheduler, long periodMillis) {
        stopped = false;
        LogFlushTask task = new LogFlushTask(this);
        task.setListener(scheduler.schedule(task, periodMillis, periodMillis, AgentTimeUnit.MILLISECONDS));
    }

    void stop() {
        stopped = true;
    }

    static boolean isStopped(AgentState state) {
        return state.stopped;
    }

    static Monitor getMonitor(AgentState state) {
        return state.monitor;
    }

    static Logger getLogger(AgentState state) {
        return state.logger;
    }

    static Flushable getLogFlusher(AgentState state) {
        return state.logFlusher;
    }

    /** Counts the captured lines; once the limit is exceeded, nothing more is counted until resumed. */
    static class Monitor {

        private final AtomicInteger count = new AtomicInteger();
        private final int limit;
        private volatile boolean exceeded = false;

        Monitor(int limit) {
            this.limit = limit;
        }

        /** @return whether the line was counted */
        boolean record() {
            if (exceeded) {
                return false;
            }
            count.incrementAndGet();
            return true;
        }

        int getCount() {
            return count.get();
        }

        int getLimit() {
            return limit;
        }

        void setExceeded(boolean exceeded) {
            this.exceeded = exceeded;
        }

        /** Starts a new count after a flush. */
        void resume() {
            count.set(0);
            exceeded = false;
        }
    }
}
