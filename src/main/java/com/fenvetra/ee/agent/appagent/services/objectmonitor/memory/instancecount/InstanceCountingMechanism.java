package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

/**
 * How the JVM lets the agent count instances: by a class histogram, or not at all.
 */
enum InstanceCountingMechanism {
    JMAP_HISTO, NONE
}
