/*
 * Streams one metric to the open METRIC_STREAM sessions. handleEvent records a session and, for
 * the first one only, schedules one repeating task whose runs call collect. collect takes the
 * aggregator's value, resets it and queues one result per session. getPendingEvents drains that
 * queue, and reset cancels the task and forgets all sessions and queued data, so the next
 * handleEvent starts over. The instance lock guards streamTask and pending.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.commonservices.EventSink;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.TransientSessionHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The METRIC_STREAM session handler: while a session is open, it reads the streamed metric's aggregator
 * every {@link #STREAM_INTERVAL_SECONDS} seconds and hands each interval's value on as a pending event,
 * stamped with the controller's time.
 */
public class MetricStreamService implements TransientSessionHandler {
    /**
     * Passed as both the first delay and the period, so the first value comes one interval after
     * the stream opens.
     */
    static final long STREAM_INTERVAL_SECONDS = 10;

    private final SkewHandler skewHandler;
    private final Scheduler scheduler;
    private final MetricAggregator aggregator;
    /**
     * A second event with the same session id replaces the first, so that session still gets one
     * result per interval.
     */
    private final Map<Long, TransientEvent> sessions = new ConcurrentHashMap<Long, TransientEvent>();
    /**
     * A plain list, so every access holds the instance lock.
     */
    private final List<TransientEventData> pending = new ArrayList<TransientEventData>();
    /**
     * Null while no stream is scheduled.
     */
    private ScheduledTask streamTask;

    public MetricStreamService(SkewHandler skewHandler, Scheduler scheduler, MetricAggregator aggregator) {
        this.skewHandler = skewHandler;
        this.scheduler = scheduler;
        this.aggregator = aggregator;
    }

    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return TransientOperationConstants.SESSION_TYPE.METRIC_STREAM;
    }

    public void onEvents(Set<TransientEvent> events, EventSink eventSink) {
        // no op. All events delivered on handleEvent()
    }

    public void onEvent(TransientEvent event, EventSink eventSink) {
        // no op
    }

    /** Opens the stream of the event's session; its values come back through {@link #getPendingEvents()}. */
    public synchronized TransientEventData handleEvent(TransientEvent event) {
        sessions.put(event.getSessionId(), event);
        // The aggregator is reset so the first interval leaves out values gathered before the
        // stream opened.
        if (streamTask == null) {
            aggregator.reset();
            streamTask = scheduler.schedule(new StreamTask(), STREAM_INTERVAL_SECONDS, STREAM_INTERVAL_SECONDS,
                    AgentTimeUnit.SECONDS);
        }
        // Values come later, through getPendingEvents.
        return null;
    }

    /** Reads the aggregator's value of the ended interval into one result per open session. */
    synchronized void collect() {
        // Reading and resetting under one lock makes each value cover only the time since the
        // previous collect.
        RawMetricValue value = aggregator.getRawValue();
        aggregator.reset();
        // One result with one timestamp is shared by the data of every session.
        StreamedValue result = new StreamedValue(skewHandler.toServerTime(System.currentTimeMillis()), value);
        for (TransientEvent session : sessions.values()) {
            TransientEventData data = new TransientEventData();
            data.setSessionId(session.getSessionId());
            data.setOpId(session.getOpId());
            data.setSessionType(session.getSessionType());
            data.setOperation(session.getOperation());
            data.setData(new ITransientOperationResult[] {result});
            pending.add(data);
        }
    }

    public synchronized List<TransientEventData> getPendingEvents() {
        // Copying and clearing under the lock hands each queued item to one caller only; an empty
        // list comes back when nothing is queued.
        List<TransientEventData> events = new ArrayList<TransientEventData>(pending);
        pending.clear();
        return events;
    }

    public Set<TransientEventData> getEvents(Set<TransientEvent> allEvents) {
        return null;
    }

    public boolean isActive() {
        // Read without the lock because the map is concurrent.
        return !sessions.isEmpty();
    }

    public synchronized void reset(String threadName) {
        if (streamTask != null) {
            // A collect that gets the lock after this reset finds no sessions and queues nothing.
            streamTask.cancel(false);
            streamTask = null;
        }
        sessions.clear();
        pending.clear();
    }

    /** One interval's value of the streamed metric, at the controller's time. */
    public static class StreamedValue implements ITransientOperationResult {
        private final long timestamp;
        private final RawMetricValue value;

        StreamedValue(long timestamp, RawMetricValue value) {
            this.timestamp = timestamp;
            this.value = value;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public RawMetricValue getValue() {
            return value;
        }
    }

    private class StreamTask implements CleanupHook {
        public void run() {
            collect();
        }
    }
}
