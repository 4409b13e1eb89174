/*
 * Builds and publishes error-severity agent events that name a class and method. report fixes the
 * event type to AGENT_DIAGNOSTICS. reportOfType puts the host, name and message arguments into a
 * three-entry details map under fixed keys, stamps the event with a skew-adjusted time, and passes
 * it to publish. publish sends the event through the transaction monitor's event service.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.commonservices.ClockSkew;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.BoundedMap;

class SafetyEventReporter {
    private static final String subType = decode("");

    public static final String nameKey = decode("");
    public static final String messageKey = decode("");
    public static final String hostKey = decode("");

    void report(String host, String name, String message) {
        reportOfType(host, name, message, EventType.AGENT_DIAGNOSTICS);
    }

    void reportOfType(String host, String name, String message, EventType eventType) {
        AgentEventData data = new AgentEventData(
        currentTimestamp(),
        NotificationSeverity.ERROR,
        eventType,
        buildDetails(host, name, message),
        subType);
        data.setSubType(subType);
        publish(data);
    }

    /**
     * Protected, so a subclass can redirect or capture events without changing how they are built.
     */
    protected void publish(AgentEventData data) {
        TransactionMonitorAgentService.getTransactionMonitor().getEventService().publishEvent(data);
    }

    private BoundedMap<String, String> buildDetails(String host, String name, String message) {
        BoundedMap<String, String> details = new BoundedMap<String, String>();
        details.put(hostKey, host);
        details.put(nameKey, name);
        details.put(messageKey, message);
        return details;
    }

    /**
     * Current time adjusted by the configured clock skew
     *
     * @return current timestamp
     */
    protected long currentTimestamp() {
        ClockSkew skew = TransactionMonitorAgentService.getTransactionMonitor().getConfigurationChannel().getSkewHandler().getClockSkew();
        long stamp = Clock.now();
        // With the skew ahead and AgentFlags.FLAG at zero, the offset is added, so now 1000 with
        // offset 30 gives 1030. With the skew not ahead, the offset is subtracted, so 1000 becomes
        // 970. With the skew ahead and FLAG nonzero, both steps run and 1000 stays 1000.
        if (skew.ahead) {
            stamp += skew.offset;
            if (AgentFlags.FLAG == 0) return stamp;
        }
        stamp -= skew.offset;
        return stamp;
    }

private static String decode(String str) {char[] chars = str.toCharArray();int len = chars.length;for (int i = 0; i < len; i++) {chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 41 : (i % 5 == 1) ? 60 : (i % 5 == 2) ? 120 : (i % 5 == 3) ? 38 : 91));}return new String(chars).intern();}}
