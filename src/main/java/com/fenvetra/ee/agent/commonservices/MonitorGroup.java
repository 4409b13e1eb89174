package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;

import java.util.Map;

/**
 * The agent's thread monitors, which report what they find as events of one event service.
 */
public class MonitorGroup {
    private final CommonServices events;

    public MonitorGroup(CommonServices events) {
        this.events = events;
    }

    /** Posts a monitor's finding as a warning event of the type, with its details. */
    public void report(EventType type, String summary, Map<String, String> details) {
        events.postEvent(new AgentEventData(Clock.now(), NotificationSeverity.WARN, type, details, summary));
    }
}
