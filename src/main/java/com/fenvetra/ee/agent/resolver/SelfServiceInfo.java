package com.fenvetra.ee.agent.resolver;

/**
 * Whether a node names itself (self service) and whether that naming is active yet.
 */
public class SelfServiceInfo {
    private final boolean enabled;
    private final boolean active;

    public SelfServiceInfo(boolean enabled, boolean active) {
        this.enabled = enabled;
        this.active = active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }
}
