package com.fenvetra.ee.rest.controller.request;

import java.util.HashMap;
import java.util.Map;

/** The business transaction settings of a configuration answer, by business transaction id, with their timestamp. */
public class BTConfigurations {
    private final long timestamp;
    private final Map<Long, BTConfiguration> configurations;

    public BTConfigurations(long timestamp) {
        this(timestamp, new HashMap<Long, BTConfiguration>());
    }

    public BTConfigurations(long timestamp, Map<Long, BTConfiguration> configurations) {
        this.timestamp = timestamp;
        this.configurations = configurations;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<Long, BTConfiguration> getConfigurations() {
        return configurations;
    }
}
