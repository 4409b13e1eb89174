package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * Captures the list collections of the classes that the capture rules bind it to.
 */
public class ListCollectionInterceptor extends MemoryCollectionInterceptor {
}
