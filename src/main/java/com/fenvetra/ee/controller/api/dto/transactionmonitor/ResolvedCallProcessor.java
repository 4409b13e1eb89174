package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** Releases the resolved calls of a call graph once the graph has been sent. */
public class ResolvedCallProcessor {

    public static void process(ResolvedCall call) {
        ResolvedCallPool.recycle(call);
    }
}
