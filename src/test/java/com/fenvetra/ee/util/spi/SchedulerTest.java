/*
 * Exercises a Scheduler that is created for each test and stopped after it. The tests cover a
 * failing periodic task that keeps running, a paused fixed-rate task, a one-shot callable's
 * result, and the agent-wide pools reached through static AgentConfiguration methods.
 */
package com.fenvetra.ee.util.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class SchedulerTest {

    private final Scheduler scheduler = new Scheduler("test", 2);

    @After
    public void stop() {
        // Runs after every test, including failed ones, so no scheduler threads outlive it.
        scheduler.stop();
    }

    @Test
    public void periodicTaskKeepsRunningAfterAFailureUntilUnscheduled() throws Exception {
        final CountDownLatch runs = new CountDownLatch(3);
        Runnable task = () -> {
            runs.countDown();
            // Each run throws; reaching three countdowns shows that later runs still happen after
            // a failure.
            throw new IllegalStateException("task failure");
        };
        scheduler.schedule(task, 0, 10, AgentTimeUnit.MILLISECONDS);
        assertTrue(runs.await(2, TimeUnit.SECONDS));
        // unschedule takes the same Runnable and is expected to return true while the task is
        // still scheduled.
        assertTrue(scheduler.unschedule(task));
    }

    @Test
    public void pausedTaskSkipsItsRuns() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        ScheduledTask handle = scheduler.scheduleAtFixedRate(runs::incrementAndGet, 0, 5, AgentTimeUnit.MILLISECONDS);
        handle.setActive(false);
        int before = runs.get();
        Thread.sleep(100);
        // A run already under way when the task was paused may finish after before was read, so
        // one extra run is allowed.
        assertTrue(runs.get() <= before + 1);
        assertTrue(handle.cancel(1000));
    }

    @Test
    public void oneShotCallableGivesItsResult() throws Exception {
        ScheduledTask task = scheduler.schedule(() -> "done", 10, AgentTimeUnit.MILLISECONDS);
        // get waits for the callable and returns what it returned.
        assertEquals("done", task.get(2000));
        assertTrue(task.isDone());
    }

    @Test
    public void agentPoolsRunTasksAndReportTheirThreads() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        // The processor pool and scheduler come from static AgentConfiguration state rather than
        // this test's scheduler, which is why the shutdown at the end is needed.
        AgentConfiguration.getProcessorPool().schedule(ran::countDown, 0, AgentTimeUnit.MILLISECONDS);
        assertTrue(ran.await(2, TimeUnit.SECONDS));
        final AtomicInteger threads = new AtomicInteger();
        AgentConfiguration.getScheduler().schedule(() -> { }, 0, AgentTimeUnit.MILLISECONDS).get(2000);
        AgentConfiguration.registerLogsHandler(new com.fenvetra.ee.agent.configuration.JvmMonitoring() {
            public void addThread(Thread thread) {
                threads.incrementAndGet();
            }

            public void clearThreads() {
            }
        });
        // The check comes straight after registration, so addThread is expected to be called
        // during registerLogsHandler for threads that are already running.
        assertTrue(threads.get() >= 1);
        AgentConfiguration.shutdown();
    }
}
