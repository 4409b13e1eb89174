package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.util.ArrayList;

/**
 * A batch of captured collections being filled before it goes to the memory monitor's queue.
 */
class RecordBuffer extends ArrayList<MemoryBatch> {
}
