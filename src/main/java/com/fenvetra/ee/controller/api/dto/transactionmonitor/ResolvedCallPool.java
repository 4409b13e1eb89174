/*
 * Keeps up to 1024 cleared ResolvedCall objects for reuse. obtain takes the most recently recycled
 * one, or makes a new one when the pool is empty, and recycle drops null calls and calls that
 * arrive when the pool is full.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.ArrayDeque;

/** Reuses {@link ResolvedCall}s across call-graph builds. */
public class ResolvedCallPool {
    private static final int MAX_SIZE = 1024;
    private static final ArrayDeque<ResolvedCall> POOL = new ArrayDeque<ResolvedCall>();

    static synchronized ResolvedCall obtain() {
        ResolvedCall call = POOL.poll();
        return call != null ? call : new ResolvedCall();
    }

    public static synchronized void recycle(ResolvedCall call) {
        if (call != null && POOL.size() < MAX_SIZE) {
            // Clearing the fields first means the next user of this object does not see the old
            // names.
            call.set(null, null, null, null);
            POOL.push(call);
        }
    }

    static synchronized void clear() {
        POOL.clear();
    }
}
