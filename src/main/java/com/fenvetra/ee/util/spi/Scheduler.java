package com.fenvetra.ee.util.spi;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent's task scheduler: a pool of daemon threads that runs tasks once after a delay or
 * periodically. A periodic task that throws is logged and keeps its schedule.
 */
public class Scheduler implements ConfigSource {

    private static final Logger LOG = Logger.getLogger(Scheduler.class);

    private final ScheduledThreadPoolExecutor executor;
    private final Map<Object, ScheduledTask> tasks = new ConcurrentHashMap<>();

    public Scheduler(final String name, int threads) {
        final AtomicInteger count = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(Math.max(1, threads), new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new InstrumentationThread(r, name + "-" + count.incrementAndGet());
                threadCreated(t);
                return t;
            }
        });
        executor.setRemoveOnCancelPolicy(true);
    }

    private Runnable wrap(final ScheduledTask handle, final Runnable task) {
        return new Runnable() {
            public void run() {
                if (!handle.isActive()) {
                    return;
                }
                handle.setRunning(true);
                try {
                    task.run();
                } catch (Throwable t) {
                    LOG.error("Scheduled task " + task + " failed", t);
                } finally {
                    handle.setRunning(false);
                }
            }
        };
    }

    /** Runs the task every period after the initial delay, each run starting a period after the last ended. */
    public ScheduledTask schedule(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        ScheduledTask handle = new ScheduledTask(task);
        handle.setFuture(executor.scheduleWithFixedDelay(wrap(handle, task), initialDelay, period, unit.toTimeUnit()));
        tasks.put(task, handle);
        return handle;
    }

    public ScheduledTask scheduleAtFixedRate(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        ScheduledTask handle = new ScheduledTask(task);
        handle.setFuture(executor.scheduleAtFixedRate(wrap(handle, task), initialDelay, period, unit.toTimeUnit()));
        tasks.put(task, handle);
        return handle;
    }

    public ScheduledTask scheduleRepeating(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return schedule(task, initialDelay, period, unit);
    }

    public ScheduledTask scheduleTask(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return schedule(task, initialDelay, period, unit);
    }

    public ScheduledTask schedulePeriodic(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return schedule(task, initialDelay, period, unit);
    }

    /** Runs the task once after the delay. */
    public ScheduledTask schedule(Runnable task, long delay, AgentTimeUnit unit) {
        ScheduledTask handle = new ScheduledTask(task);
        handle.setFuture(executor.schedule(wrap(handle, task), delay, unit.toTimeUnit()));
        return handle;
    }

    /** Computes the result once after the delay; {@link ScheduledTask#get} waits for it. */
    public ScheduledTask schedule(Callable<?> task, long delay, AgentTimeUnit unit) {
        ScheduledTask handle = new ScheduledTask(task);
        handle.setFuture(executor.schedule(task, delay, unit.toTimeUnit()));
        return handle;
    }

    /** Cancels the periodic schedule of the task. */
    public boolean unschedule(Runnable task) {
        ScheduledTask handle = tasks.remove(task);
        return handle != null && handle.cancel(false);
    }

    public boolean remove(Runnable task) {
        return unschedule(task);
    }

    /** Drops cancelled tasks from the queue. */
    public void purge() {
        executor.purge();
    }

    /** Called for each thread of the pool as it is created. */
    protected void threadCreated(Thread thread) {
    }

    /** Stops the pool's threads and drops every task. */
    public void stop() {
        executor.shutdownNow();
        tasks.clear();
    }

    public boolean isShutdown() {
        return executor.isShutdown();
    }
}
