package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;

/**
 * What the binding of a configured cache's constructor or factory method carries: the cache's name, the identifier
 * of its records, its configuration id and its configuration.
 */
public class MemoryCacheState implements CacheConfigInterceptor {
    final String name;
    final String identifier;
    final long id;
    private final CustomCacheConfiguration configuration;

    public MemoryCacheState(String name, String identifier, long id, CustomCacheConfiguration configuration) {
        this.name = name;
        this.identifier = identifier;
        this.id = id;
        this.configuration = configuration;
    }

    public CustomCacheConfiguration getConfiguration() {
        return configuration;
    }
}
