package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

/**
 * Counts the live instances of classes, by the mechanism that the JVM offers.
 */
interface InstanceCounter {
}
