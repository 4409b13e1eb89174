/*
 * Builds a warning-severity diagnostic-session event for one session id and publishes it through
 * the kernel's event service. The two methods differ only in the snapshot policy key they attach:
 * slow or error. Both tag the event with this node's id as an application component node, and both
 * compute the end time from the collection state's duration.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.events.DiagnosticSessionEventData;
import com.fenvetra.ee.util.ConstantKeys;

/**
 * Raises events for diagnostic sessions.
 */
public class DiagnosticSessionEvents {

    /**
     * Raises an event for a slow diagnostic session.
     */
    public static void reportSlowDiagnostic(AgentKernel ak, long id, CollectionState state, String msg, long startTime, String str) {
        // The end time is the start plus the duration converted from minutes to milliseconds: a 5
        // minute state starting at 1,000 ms gives 1,000 + 5 × 60,000 = 301,000 ms. The same policy
        // key fills both slots of the constant key.
        DiagnosticSessionEventData sessionEvent = new DiagnosticSessionEventData(startTime, NotificationSeverity.WARN, EventType.DIAGNOSTIC_SESSION, msg, new long[]{id}, startTime + state.getDurationMinutes() * 60 * 1000, str, ConstantKeys.of(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION, SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION), new EntityDefinition(EntityType.APPLICATION_COMPONENT_NODE, TransactionMonitorAgentService.getNodeId()));
        ak.getEventService().publishEvent(sessionEvent);
    }

    /**
     * Raises an event for an errored diagnostic session.
     */
    public static void reportErrorDiagnostic(AgentKernel ak, long id, CollectionState state, String msg, long startTime, String str) {
        DiagnosticSessionEventData sessionEvent = new DiagnosticSessionEventData(startTime, NotificationSeverity.WARN, EventType.DIAGNOSTIC_SESSION, msg, new long[]{id}, startTime + (state).getDurationMinutes() * 60 * 1000, str, ConstantKeys.of(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION, SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION), new EntityDefinition(EntityType.APPLICATION_COMPONENT_NODE, TransactionMonitorAgentService.getNodeId()));
        ak.getEventService().publishEvent(sessionEvent);
    }

}
