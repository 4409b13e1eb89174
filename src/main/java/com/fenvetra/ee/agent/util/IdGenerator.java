package com.fenvetra.ee.agent.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A source of ids that are unique within this JVM, counted from 1.
 */
public class IdGenerator {

    private final AtomicInteger last = new AtomicInteger();

    public int nextId() {
        return last.incrementAndGet();
    }
}
