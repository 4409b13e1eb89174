package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.util.org.apache.log4j.Logger;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The log flush: while the lines captured since the last flush stay under the limit they are flushed
 * and counted anew; once the limit is reached nothing is flushed and no more is captured.
 */
public class LogFlushTaskTest {

    @Test
    public void capturedLinesAreFlushedUntilTheirCountReachesTheLimit() {
        final AtomicInteger flushes = new AtomicInteger();
        AgentState state = new AgentState(2, () -> flushes.incrementAndGet(), Logger.getLogger(LogFlushTaskTest.class));
        LogFlushTask task = new LogFlushTask(state);
        AgentState.Monitor monitor = AgentState.getMonitor(state);

        assertTrue(monitor.record());
        task.run();
        assertEquals(1, flushes.get());
        assertEquals("counted anew", 0, monitor.getCount());

        monitor.record();
        monitor.record();
        task.run();
        assertEquals("limit reached: not flushed", 1, flushes.get());
        assertFalse("nothing more captured", monitor.record());

        state.stop();
        monitor.resume();
        task.run();
        assertEquals("stopped", 1, flushes.get());
    }
}
