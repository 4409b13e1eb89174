package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;

/**
 * What a binding carries for a configured cache: the cache's configuration.
 */
public interface CacheConfigInterceptor extends Interceptor {
    CustomCacheConfiguration getConfiguration();
}
