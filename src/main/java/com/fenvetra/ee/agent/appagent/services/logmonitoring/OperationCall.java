package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * Limits of the agent operations that monitor logs and objects, set from the node properties.
 */
public class OperationCall {

    /** the most operations kept at once */
    public static volatile int maxCount = 20;

    private OperationCall() {
    }
}
