package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.ArrayDeque;

/** Reuses {@link CallElement}s across call-graph builds. */
public class CallElementPool {
    private static final int MAX_SIZE = 1024;
    private static final ArrayDeque<CallElement> POOL = new ArrayDeque<CallElement>();

    public static synchronized CallElement obtain() {
        CallElement element = POOL.poll();
        return element != null ? element : new CallElement();
    }

    public static synchronized void recycle(CallElement element) {
        if (element != null && POOL.size() < MAX_SIZE) {
            POOL.push(new CallElement());
        }
    }

    static synchronized void clear() {
        POOL.clear();
    }
}
