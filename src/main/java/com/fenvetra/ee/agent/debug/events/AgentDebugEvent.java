package com.fenvetra.ee.agent.debug.events;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event for an attached agent debugger: what happened, the data it happened to, and named
 * properties that the sender adds.
 */
public class AgentDebugEvent {

    private final String name;
    private final Object[] data;
    private final long timestamp = System.currentTimeMillis();
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public AgentDebugEvent(String name, Object... data) {
        this.name = name;
        this.data = data;
    }

    public String getName() { return name; }
    public Object[] getData() { return data; }
    public long getTimestamp() { return timestamp; }
    public Map<String, Object> getProperties() { return properties; }

    protected void put(String property, Object value) {
        properties.put(property, value);
    }

    public String toString() {
        return getClass().getSimpleName() + "(" + name + ", " + Arrays.deepToString(data) + ", " + properties + ")";
    }
}
