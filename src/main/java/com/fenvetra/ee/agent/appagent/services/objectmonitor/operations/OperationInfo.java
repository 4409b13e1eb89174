package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

/** What an object-monitor operation does. */
public class OperationInfo {

    /** The operations that the controller asks of the object monitor. */
    public enum OperationType {
        DEEP_SIZE, OBJECT_CONTENT_SUMMARY, OBJECT_CONTENT_DUMP
    }
}
