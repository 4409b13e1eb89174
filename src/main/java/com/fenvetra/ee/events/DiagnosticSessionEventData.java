package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;

/**
 * The event of a diagnostic session that the agent started for slow or erroneous transactions:
 * the transactions it covers, when it ends, and the policy that started it.
 */
public class DiagnosticSessionEventData extends AgentEventData {

    private final long[] transactionIds;
    private final long endTime;
    private final String name;
    private final Object policy;

    public DiagnosticSessionEventData(long startTime, NotificationSeverity severity, EventType type, String summary,
                                      long[] transactionIds, long endTime, String name, Object policy,
                                      EntityDefinition entity) {
        super(startTime, severity, type, null, summary);
        this.transactionIds = transactionIds;
        this.endTime = endTime;
        this.name = name;
        this.policy = policy;
        setTriggeredEntity(entity);
    }

    public long[] getTransactionIds() { return transactionIds; }
    public long getEndTime() { return endTime; }
    public String getName() { return name; }
    public Object getPolicy() { return policy; }
}
