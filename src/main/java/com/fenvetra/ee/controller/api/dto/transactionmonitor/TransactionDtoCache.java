package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The pooled resolved calls of transaction snapshots. */
public class TransactionDtoCache {

    public static void reset() {
        ResolvedCallPool.clear();
    }
}
