package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

/**
 * The instance counter of a JVM that offers a class histogram.
 */
class HistogramCounter implements InstanceCounter {
}
