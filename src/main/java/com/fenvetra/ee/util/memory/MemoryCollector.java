package com.fenvetra.ee.util.memory;

/**
 * The memory collection of the objects that one object interceptor tracks: once the controller has registered them,
 * it carries their id and is added to the memory store that reports their measurements.
 */
public class MemoryCollector {

    private volatile long id;

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
