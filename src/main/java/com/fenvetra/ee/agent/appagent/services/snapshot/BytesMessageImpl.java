package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.memory.LimitedMemoryCalculator;

/**
 * The bytes that the parts of a snapshot take in memory while they wait to be sent, as the
 * dispatcher counts them against its memory limits.
 */
final class BytesMessageImpl {

    private static final LimitedMemoryCalculator calculator = new LimitedMemoryCalculator(null, null);

    private BytesMessageImpl() {
    }

    static int sizeOfSegment(RequestSegmentData segment) {
        return sizeOf(segment);
    }

    static int sizeOfCallGraph(ProcessSnapshotData snapshot) {
        return sizeOf(snapshot.getSnapshotData().getCallGraph());
    }

    static int sizeOfAllocationGraph(ProcessSnapshotData snapshot) {
        return sizeOf(snapshot.getAllocationData().getAllocationGraph());
    }

    private static int sizeOf(Object data) {
        return data == null ? 0 : (int) Math.min(Integer.MAX_VALUE, calculator.measure(data).getBytes());
    }
}
