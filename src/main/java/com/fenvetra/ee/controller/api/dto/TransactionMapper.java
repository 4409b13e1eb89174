package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An entry point seen by the agent, by name and business-transaction type, with the number of times it was hit.
 */
public class TransactionMapper {

    private final String name;
    private final BusinessTransactionType type;
    private final AtomicLong hitCount = new AtomicLong();

    public TransactionMapper(String name, BusinessTransactionType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public BusinessTransactionType getType() {
        return type;
    }

    public void recordHit() {
        hitCount.incrementAndGet();
    }

    public long getHitCount() {
        return hitCount.get();
    }

    public String toString() {
        return name + " " + type + " " + hitCount;
    }
}
