package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * Bound to a configured cache's set methods; as the get interceptor, it hands the cache to the cache registry.
 */
public class SetToCacheInterceptor extends GetFromCacheInterceptor {
}
