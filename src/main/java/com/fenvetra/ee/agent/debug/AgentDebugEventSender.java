/*
 * One shared sender fans each debug event out to every registered listener, in registration order;
 * each send method wraps its arguments in a named event and passes it to onEvent. Registering any
 * listener raises all of the static flags at once, and no method here lowers them again, so after
 * the first listener the flags stay true.
 */
package com.fenvetra.ee.agent.debug;

import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;
import com.fenvetra.ee.agent.debug.events.AgentDebugMetricEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the agent's debug events to the listeners of an attached debugger. The flags tell the
 * senders whether anybody listens, so that no event is built while no debugger is attached.
 */
public class AgentDebugEventSender implements DebugEventSender {

    /**
     * Each flag starts false and only addListener sets it; volatile, so a thread that reads a flag
     * sees the change without locking.
     */
    public static volatile boolean hasAgentListeners;
    public static volatile boolean hasBTChannelListeners;
    public static volatile boolean hasConfigChannelListeners;
    public static volatile boolean hasEventListeners;
    public static volatile boolean hasLogListeners;
    public static volatile boolean hasMetricListeners;
    public static volatile boolean hasSnapshotListeners;
    public static volatile boolean hasTSSListeners;
    public static volatile boolean hasTransactionEventListeners;
    public static volatile boolean hasTransformationListeners;

    private static final AgentDebugEventSender INSTANCE = new AgentDebugEventSender();

    /**
     * Copy-on-write, so onEvent iterates over a snapshot: a listener added during a send does not
     * get that event, and the loop cannot fail because of concurrent adds.
     */
    private final List<AgentDebugListener> listeners = new CopyOnWriteArrayList<AgentDebugListener>();

    public static AgentDebugEventSender getInstance() {
        return INSTANCE;
    }

    /**
     * Goes through addListener, so installing the logger also raises every flag.
     */
    public static void initLogger(AgentDebugLogger logger) {
        INSTANCE.addListener(logger);
    }

    public void addListener(AgentDebugListener listener) {
        listeners.add(listener);
        hasAgentListeners = hasBTChannelListeners = hasConfigChannelListeners = hasEventListeners = true;
        hasLogListeners = hasMetricListeners = hasSnapshotListeners = hasTSSListeners = true;
        hasTransactionEventListeners = hasTransformationListeners = true;
    }

    public void onEvent(AgentDebugEvent event) {
        for (AgentDebugListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    /** Tells the listeners that a transaction's snapshot state has changed. */
    public void sendSnapshotEvent() {
        onEvent(new com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent("stateChanged"));
    }

    /**
     * The metrics become the event's data array; the event's text form prints nested arrays
     * through deepToString.
     */
    public void sendMetricRegistrationEvent(Object... metrics) {
        onEvent(new AgentDebugMetricEvent("registered", metrics));
    }

    public void sendMetricRegistrationFailedEvent(Object... metrics) {
        onEvent(new AgentDebugMetricEvent("registrationFailed", metrics));
    }

    public void sendInvalidMetricsEvent(Object... metrics) {
        onEvent(new AgentDebugMetricEvent("invalid", metrics));
    }

    public void sendRegisteredMetricsEvent(Object... metrics) {
        onEvent(new AgentDebugMetricEvent("alreadyRegistered", metrics));
    }

    public void sendMetricSendEvent(Object... metrics) {
        onEvent(new AgentDebugMetricEvent("sent", metrics));
    }

    public void sendMetricSendFailureEvent(Object... metrics) {
        onEvent(new AgentDebugMetricEvent("sendFailed", metrics));
    }
}
