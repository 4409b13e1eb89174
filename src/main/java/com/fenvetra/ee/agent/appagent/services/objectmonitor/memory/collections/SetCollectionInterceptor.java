package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * Captures the set collections of the classes that the capture rules bind it to.
 */
public class SetCollectionInterceptor extends MemoryCollectionInterceptor {
}
