/*
 * Holds one controller-configured object, which cannot change once built: its configuration id,
 * type and cache configuration, plus two switches that only isEnabled reads. ThresholdLookup files
 * these entries by id and by defining member.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;

/** One monitored object (a custom cache) that the controller configured, by its configuration id. */
public class ConfigurationEntry extends ConfigurationInfo {
    /**
     * The key ThresholdLookup stores this entry under; removeMissing compares it against the new
     * configuration's ids.
     */
    private final long id;
    private final boolean enabled;
    private final boolean memoryEnabled;
    private final Type type;
    private final CustomCacheConfiguration configuration;

    public ConfigurationEntry(long id, boolean enabled, boolean memoryEnabled, Type type,
                              CustomCacheConfiguration configuration) {
        this.id = id;
        this.enabled = enabled;
        this.memoryEnabled = memoryEnabled;
        this.type = type;
        this.configuration = configuration;
    }

    public long getId() {
        return id;
    }

    /** Whether the object's memory is collected. */
    public boolean isEnabled() {
        // Both switches must be on, so an entry that is enabled but has memory off reads false.
        return enabled && memoryEnabled;
    }

    public Type getType() {
        return type;
    }

    public CustomCacheConfiguration getConfiguration() {
        return configuration;
    }
}
