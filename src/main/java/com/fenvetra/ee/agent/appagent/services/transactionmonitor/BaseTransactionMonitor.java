package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The monitor of one custom exit point, attached to the exit point's instrumentation: the id and
 * the type of the exit point definition that the instrumentation reports calls for.
 */
public class BaseTransactionMonitor {

    private final long exitPointDefinitionId;
    private final String exitPointType;

    public BaseTransactionMonitor(long exitPointDefinitionId, String exitPointType) {
        this.exitPointDefinitionId = exitPointDefinitionId;
        this.exitPointType = exitPointType;
    }

    public String toString() {
        return exitPointType + "#" + exitPointDefinitionId;
    }
}
