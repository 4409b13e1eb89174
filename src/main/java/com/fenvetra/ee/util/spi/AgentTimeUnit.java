package com.fenvetra.ee.util.spi;

import java.util.concurrent.TimeUnit;

/**
 * The time units in which the agent schedules its tasks.
 */
public enum AgentTimeUnit {
    MILLISECONDS(TimeUnit.MILLISECONDS),
    SECONDS(TimeUnit.SECONDS);

    private final TimeUnit unit;

    AgentTimeUnit(TimeUnit unit) {
        this.unit = unit;
    }

    public TimeUnit toTimeUnit() {
        return unit;
    }

    public long toMillis(long duration) {
        return unit.toMillis(duration);
    }
}
