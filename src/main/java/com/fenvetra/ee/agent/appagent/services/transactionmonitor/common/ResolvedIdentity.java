package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ComponentId;

/**
 * The backend that the controller resolved an exit call to. When the call reaches another monitored
 * application, the entry is keyed by that destination's component; else by the backend itself.
 */
public class ResolvedIdentity extends AbstractKeyedEntry {

    private final ComponentId backend;

    public ResolvedIdentity(ComponentId backend) {
        this(backend, backend);
    }

    public ResolvedIdentity(ComponentId destination, ComponentId backend) {
        super(destination);
        this.backend = backend;
    }

    public boolean isActive() {
        return true;
    }

    public ComponentId getBackendId() {
        return backend;
    }

    public ComponentId getComponentId() {
        return component;
    }

    public ComponentId getAlternateBackendId() {
        return backend;
    }

    public String getPrimaryKey() {
        return key;
    }

    public String getAlternateKey() {
        return key;
    }
}
