package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.util.memory.MemoryCalculator;

/**
 * The pending object operations, told about each deep-size and collection-size check of a
 * tracked object.
 */
public interface MonitorOperations {

    void beginMemoryCheck(long id, MemoryCalculator calculator);

    void endMemoryCheck(long id, long size, MemoryCalculator calculator);

    /** @return true when the collection's size was taken for an operation */
    boolean checkCollectionSize(long id, int size, MemoryCalculator calculator);

    void endCollectionCheck(long id, MemoryCalculator calculator);
}
