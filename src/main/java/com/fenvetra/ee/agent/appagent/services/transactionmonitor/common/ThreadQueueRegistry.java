package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The queue of reusable report tasks of each reporting thread; a thread that ends drops out.
 */
class ThreadQueueRegistry {

    private final Map<Thread, ConcurrentLinkedQueue<ReportTask>> queues =
            Collections.synchronizedMap(new WeakHashMap<Thread, ConcurrentLinkedQueue<ReportTask>>());

    void register(Thread thread, ConcurrentLinkedQueue<ReportTask> queue) {
        queues.put(thread, queue);
    }

    ConcurrentLinkedQueue<ReportTask> lookup(Thread thread) {
        return thread == null ? null : queues.get(thread);
    }
}
