package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/** The kinds of monitored objects whose size the object monitor tracks. */
public class MemoryInfo {

    /** A monitored object is a collection, a map, or of an unknown kind. */
    public enum COLLECTION_TYPE {
        UNKNOWN, COLLECTION, MAP
    }
}
