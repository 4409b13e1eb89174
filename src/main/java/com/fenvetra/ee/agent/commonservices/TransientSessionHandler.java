/*
 * One handler serves each session type, and AbstractEventService keys its handlers by that type.
 * It finds a handler by matching the type and calls isActive, handleEvent and getPendingEvents on
 * it.
 */
package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;

import java.util.List;
import java.util.Set;

/**
 * Handles the operations of one type of transient session (JMX, BT discovery, metric stream, logs).
 */
public interface TransientSessionHandler {
    TransientOperationConstants.SESSION_TYPE getSessionType();

    void onEvents(Set<TransientEvent> events, EventSink eventSink);

    void onEvent(TransientEvent event, EventSink eventSink);

    /**
     * A null return means there is no result to send back.
     */
    TransientEventData handleEvent(TransientEvent event);

    /**
     * Only asked of active handlers, and may return null when nothing is pending.
     */
    List<TransientEventData> getPendingEvents();

    Set<TransientEventData> getEvents(Set<TransientEvent> allEvents);

    boolean isActive();

    void reset(String threadName);
}
