package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;

/**
 * Gathers the collections that the capture interceptors record into batches, and hands each full batch to the
 * memory monitor's queue, which its collector samples.
 */
class ObjectRecordHandler {
    private static final int BATCH_SIZE = 10;
    private RecordBuffer buffer = new RecordBuffer();

    synchronized void record(Object collection) {
        buffer.add(new MemoryBatch(collection));
        if (buffer.size() >= BATCH_SIZE) {
            ObjectMonitorService.getMonitorCore().getMemoryMonitor().queueBatch(buffer);
            buffer = new RecordBuffer();
        }
    }

    synchronized void close() {
        buffer.clear();
    }
}
