package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * Captures the map collections of the classes that the capture rules bind it to.
 */
public class MapCollectionInterceptor extends MemoryCollectionInterceptor {
}
