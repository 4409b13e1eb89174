package com.fenvetra.ee.agent.util;

/**
 * Switches the tracking of hot methods (hotspots) on and off at runtime.
 */
public final class HotspotController {

    private static final HotspotController INSTANCE = new HotspotController();

    private volatile boolean enabled;

    private HotspotController() {
    }

    public static HotspotController getInstance() {
        return INSTANCE;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
