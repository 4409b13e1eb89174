/*
 * Exercises the thread dump and deadlock tools in three ways. ThreadDumpMonitor writes a dump with
 * a header line to a file, ThreadDumpCollector prints the ThreadInfo entries it was given, and
 * DeadlockMonitor posts events through a CommonServices that collects them in a list. The deadlock
 * tests build real deadlocks with lockBoth, two daemon threads taking two monitors in opposite
 * order. They then wait until the JVM's ThreadMXBean or the monitor can see the deadlock before
 * handing it to the code under test.
 */
package com.fenvetra.ee.agent.appagent.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadInfoWrapper;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.IEventSender;
import com.fenvetra.ee.agent.commonservices.MonitorGroup;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.JdkAgentLogger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThreadDumpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void threadDumpIsWrittenToTheFile() throws Exception {
        File file = new File(tmp.getRoot(), "dump.txt");
        // The last four strings reach the header as agent, request, account and jvm, as the
        // expected line shows, and the dump must also include this test's own thread and frame.
        ThreadDumpMonitor monitor = new ThreadDumpMonitor(new JdkAgentLogger(java.util.logging.Logger.getAnonymousLogger()),
                "agent-1", file.getPath(), "request-7", "account", "jvm-3");
        monitor.run();
        String dump = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(dump.contains("agent=agent-1 jvm=jvm-3 account=account request=request-7"));
        assertTrue(dump.contains(Thread.currentThread().getName()));
        assertTrue(dump.contains("ThreadDumpTest.threadDumpIsWrittenToTheFile"));
    }

    @Test
    public void deadlockCycleIsPrinted() throws Exception {
        final Object a = new Object();
        final Object b = new Object();
        final CountDownLatch bothHold = new CountDownLatch(2);
        lockBoth("first", a, b, bothHold);
        lockBoth("second", b, a, bothHold);
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long[] ids = null;
        // Up to 100 checks 20 ms apart, about two seconds, because the two threads need time to
        // reach the crossed locks.
        for (int i = 0; i < 100 && ids == null; i++) {
            Thread.sleep(20);
            ids = threads.findDeadlockedThreads();
        }
        assertNotNull(ids);
        assertEquals(2, ids.length);
        ThreadDumpCollector collector = new ThreadDumpCollector();
        for (ThreadInfo info : threads.getThreadInfo(ids)) {
            collector.recordThread(new ThreadInfoWrapper(info));
        }
        StringWriter out = new StringWriter();
        collector.dump(new PrintWriter(out));
        assertTrue(out.toString().contains("deadlock-first"));
        assertTrue(out.toString().contains("deadlock-second"));
    }

    @Test
    public void aThreadThatWaitsForNoRecordedOwnerIsDumpedToo() {
        ThreadDumpCollector collector = new ThreadDumpCollector();
        // The test thread runs and blocks on no lock, so nothing it waits for was recorded; it
        // must still appear in the dump.
        collector.recordThread(new ThreadInfoWrapper(ManagementFactory.getThreadMXBean().getThreadInfo(Thread.currentThread().getId())));
        StringWriter out = new StringWriter();
        collector.dump(new PrintWriter(out));
        assertTrue(out.toString().contains(Thread.currentThread().getName()));
    }

    @Test
    public void aDeadlockIsReportedOnceWithItsLockCycle() throws Exception {
        final List<AgentEventData> events = new ArrayList<AgentEventData>();
        // The anonymous CommonServices appends each posted event to the list and does nothing for
        // its other calls, and getSkewHandler answers null.
        DeadlockMonitor monitor = new DeadlockMonitor(new MonitorGroup(new CommonServices() {
            public void postEvent(AgentEventData event) {
                events.add(event);
            }
            public void registerEventListener(IEventSender sender) {
            }
            public void pause() {
            }
            public void resume() {
            }
            public SkewHandler getSkewHandler() {
                return null;
            }
        }), null, new Scheduler("deadlock-check", 1));
        final Object a = new Object();
        final Object b = new Object();
        final CountDownLatch bothHold = new CountDownLatch(2);
        lockBoth("third", a, b, bothHold);
        lockBoth("fourth", b, a, bothHold);
        // Waits up to about two seconds until the ids that the monitor finds, as printed text,
        // contain the id of the third thread; idOf yields none when no thread has that name.
        for (int i = 0; i < 100 && !Arrays.toString(monitor.findDeadlockedThreadIds()).contains(idOf("deadlock-third")); i++) {
            Thread.sleep(20);
        }
        monitor.run();
        AgentEventData event = events.get(events.size() - 1);
        assertTrue(event.getSummary(), event.getSummary().contains("deadlock-third"));
        assertTrue(event.getDetails().get("threadDump").contains("deadlock-fourth"));
        int reported = events.size();
        // A second run over the same threads, still deadlocked, must post nothing more, so each
        // deadlock is reported once.
        monitor.run();
        assertEquals(reported, events.size());
    }

    /**
     * Finds a live thread by name among those that getAllStackTraces returns and gives its id as
     * text, or none when no thread matches.
     */
    private static String idOf(String threadName) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(threadName)) {
                return String.valueOf(t.getId());
            }
        }
        return "none";
    }

    /**
     * Each thread takes first and counts down, then waits until its partner holds its own first
     * lock before reaching for second. With two calls passing the same pair in reverse order, both
     * then block on a lock the other holds and stay blocked.
     */
    private static void lockBoth(String name, final Object first, final Object second, final CountDownLatch bothHold) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                synchronized (first) {
                    bothHold.countDown();
                    try {
                        bothHold.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (second) {
                        bothHold.countDown();
                    }
                }
            }
        }, "deadlock-" + name);
        // Daemon, so the pair left blocked cannot keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }
}
