package com.fenvetra.ee.util.memory;

import java.util.Map;

/**
 * What one measurement of a monitored object found: its size and object count as attributes,
 * and the bytes held by each class as details.
 */
public class MemorySummary {

    private final long id;
    private final String name;
    private final Map<String, String> attributes;
    private final String details;

    public MemorySummary(long id, String name, Map<String, String> attributes, String details) {
        this.id = id;
        this.name = name;
        this.attributes = attributes;
        this.details = details;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return name + " (" + id + ") " + attributes;
    }
}
