/*
 * Describes a monitored cache: the object to watch, the methods that read from it and write to it,
 * an id, and an enabled flag.
 */
package com.fenvetra.ee.controller.api.dto.memory;

import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/** A custom cache to monitor: the object and its get and put methods. */
public class CustomCacheConfiguration {
    private POJOObjectConfiguration cacheObject;
    /**
     * Both method arrays are returned exactly as stored; the class has no setters, so their
     * contents come from outside these methods.
     */
    private POJOMethodDefinition[] getFromCacheMethods;
    private long id;
    private POJOMethodDefinition[] setToCacheMethods;
    /**
     * Defaults to false.
     */
    private boolean enabled;

    public POJOObjectConfiguration getCacheObject() {
        return cacheObject;
    }

    public POJOMethodDefinition[] getGetFromCacheMethods() {
        return getFromCacheMethods;
    }

    public long getId() {
        return id;
    }

    public POJOMethodDefinition[] getSetToCacheMethods() {
        return setToCacheMethods;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
