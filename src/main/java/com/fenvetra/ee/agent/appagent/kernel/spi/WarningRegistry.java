package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's warnings that are given once: a warning of a key is reported the first time only, as
 * a warning event to the controller through the kernel's event service.
 */
public class WarningRegistry {

    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    private final CommonServices eventService;

    public WarningRegistry(CommonServices eventService) {
        this.eventService = eventService;
    }

    /** Whether the warning of that key was not given yet. */
    public boolean shouldWarn(String key) {
        return !warned.contains(key);
    }

    public boolean shouldReport(String key) {
        return shouldWarn(key);
    }

    /** Gives the warning of that key, once: its message and details go to the controller as a warning event. */
    public void recordWarning(String key, String message, Map<String, String> details) {
        if (warned.add(key) && eventService != null) {
            AgentEventData event = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.WARN,
                    EventType.AGENT_EVENT, details, message);
            eventService.postEvent(event);
        }
    }

    public void report(String key, String message, Map<String, String> details) {
        recordWarning(key, message, details);
    }
}
