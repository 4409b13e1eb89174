package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

/**
 * The limits of the object operations that the controller asks for, set from the node properties by the
 * object-monitor service.
 */
public final class OperationSettings {
    /** How many operations may run at once. */
    public static volatile int limit = 20;

    private OperationSettings() {
    }
}
