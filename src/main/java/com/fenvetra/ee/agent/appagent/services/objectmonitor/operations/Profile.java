package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import java.util.Set;

/**
 * The result of an eviction pass over the pending operations: when the next one expires, and
 * the classes whose operations expired.
 */
public class Profile {

    private final long nextExpiration;

    private final Set<String> expiredClasses;

    public Profile(long nextExpiration, Set<String> expiredClasses) {
        this.nextExpiration = nextExpiration;
        this.expiredClasses = expiredClasses;
    }

    /** @return the milliseconds until the next operation expires, or 0 when none is pending */
    public long nextScheduledOperation() {
        return nextExpiration;
    }

    public Set<String> expiredClasses() {
        return expiredClasses;
    }
}
