package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

/**
 * Captures the queue collections of the classes that the capture rules bind it to.
 */
public class QueueCollectionInterceptor extends MemoryCollectionInterceptor {
}
