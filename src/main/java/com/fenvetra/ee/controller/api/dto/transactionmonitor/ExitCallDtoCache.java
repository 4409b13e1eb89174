package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The pooled resolved calls of snapshots. */
public class ExitCallDtoCache {

    public static void reset() {
        ResolvedCallPool.clear();
    }
}
