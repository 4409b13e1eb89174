package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One segment of a business transaction: the part of it that runs on one thread, told apart
 * from the thread's earlier segments by its id.
 */
public class TransactionSegment {

    private static final AtomicInteger ids = new AtomicInteger();

    private final int id = ids.incrementAndGet();

    public int getId() {
        return id;
    }
}
