package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.ComponentId;

/**
 * The state the agent keeps for one resolved backend: the component (or remote application) it
 * maps to, when it was last seen, and whether it was reported stale already.
 */
public class BackendState {

    private final ComponentId componentId;
    private final boolean destination;
    private volatile long timestamp;
    private volatile boolean warned;

    public BackendState(ComponentId componentId, boolean destination) {
        this.componentId = componentId;
        this.destination = destination;
    }

    public ComponentId getComponentId() {
        return componentId;
    }

    /**
     * Whether the backend resolves to another application rather than to a component.
     */
    public boolean isDestination() {
        return destination;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isWarned() {
        return warned;
    }

    public void setWarned(boolean warned) {
        this.warned = warned;
    }
}
