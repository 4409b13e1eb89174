package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The pooled call-graph elements of transaction snapshots. */
public class TransactionDtoCache {

    public static void reset() {
        CallElementPool.clear();
    }
}
