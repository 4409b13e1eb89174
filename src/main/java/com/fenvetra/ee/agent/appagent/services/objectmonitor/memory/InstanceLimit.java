package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * The instance-count threshold that a class's counting binding keeps; null when none is set.
 */
public class InstanceLimit {

    private final Long threshold;

    public InstanceLimit(Long threshold) {
        this.threshold = threshold;
    }
}
