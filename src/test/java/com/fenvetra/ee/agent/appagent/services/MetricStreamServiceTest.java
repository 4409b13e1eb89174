/*
 * Walks a MetricStreamService session through opening, one collection and reset. The SkewHandler
 * lambda adds 60 s to local time, so the streamed value's timestamp must be at least a minute past
 * the time read just before collect. A TransientEventData with session 7 and op 3 opens the
 * session. Collect then turns the aggregator's sample into one pending event carrying those ids,
 * and after reset collect yields nothing.
 */
package com.fenvetra.ee.agent.appagent.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregations;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class MetricStreamServiceTest {
    /**
     * A single worker thread, stopped after each test.
     */
    private final Scheduler scheduler = new Scheduler("stream-test", 1);

    @After
    public void stop() {
        scheduler.stop();
    }

    @Test
    public void openSessionGetsEachIntervalValueAtServerTimeUntilReset() {
        MetricAggregator aggregator = MetricAggregations.createDefaultAggregator();
        MetricStreamService service = new MetricStreamService(localTime -> localTime + 60000L, scheduler, aggregator);
        TransientEventData open = new TransientEventData();
        open.setSessionId(7L);
        open.setOpId(3L);
        service.handleEvent(open);
        assertTrue(service.isActive());

        aggregator.addSample(40L);
        long before = System.currentTimeMillis();
        service.collect();
        List<TransientEventData> events = service.getPendingEvents();
        assertEquals(1, events.size());
        assertEquals(7L, events.get(0).getSessionId());
        assertEquals(3L, events.get(0).getOpId());
        MetricStreamService.StreamedValue value = (MetricStreamService.StreamedValue) events.get(0).getData()[0];
        assertTrue(value.getTimestamp() >= before + 60000L);
        // Collecting drains the aggregator, so the sum of 40 is back to 0.
        assertEquals(0L, aggregator.getSum());
        // Pending events are handed out once: a second call right after the first returns an empty
        // list.
        assertTrue(service.getPendingEvents().isEmpty());

        service.reset("test");
        assertFalse(service.isActive());
        service.collect();
        assertTrue(service.getPendingEvents().isEmpty());
    }
}
