package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.ConfigurationNotificationPayload;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugConfigEvent;

/**
 * Sends a request or answer of the configuration channel to the agent debugger's listeners.
 */
final class DebugEvents {
    private DebugEvents() {
    }

    static void send(Object data, String name) {
        ConfigurationNotificationPayload payload = new ConfigurationNotificationPayload(String.valueOf(data));
        AgentDebugEventSender.getInstance().onEvent(new AgentDebugConfigEvent(name, payload));
    }
}
