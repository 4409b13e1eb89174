package com.fenvetra.ee.util;

import java.util.UUID;

/**
 * Unique ids for snapshots and transactions.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    /** A new random unique id. */
    public static String generate() {
        return UUID.randomUUID().toString();
    }

    public static String generateId() {
        return generate();
    }
}
