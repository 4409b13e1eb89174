package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A hot method bound to a transformation id: its class and method, the op codes its
 * transformations reported, the method variant that is instrumented and how often it was hot.
 */
public class HotspotEntry {

    public final int transformationId;

    public final String className;

    public final String methodName;

    private final BitSet opCodes = new BitSet();

    private final AtomicLong count = new AtomicLong();

    private long hash1;

    private long hash2;

    private boolean bound;

    public HotspotEntry(int transformationId, String className, String methodName) {
        this.transformationId = transformationId;
        this.className = className;
        this.methodName = methodName;
    }

    public synchronized void updateOpCode(int opCode) {
        opCodes.set(opCode);
    }

    public synchronized boolean hasFlag(int opCode) {
        return opCodes.get(opCode);
    }

    /** Only the first variant of the method (by its descriptor hashes) is instrumented. */
    public synchronized boolean isTransformationEnabled(long hash1, long hash2) {
        if (!bound) {
            this.hash1 = hash1;
            this.hash2 = hash2;
            bound = true;
        }
        return this.hash1 == hash1 && this.hash2 == hash2;
    }

    public void incrementCount(long delta) {
        count.addAndGet(delta);
    }

    @Override
    public String toString() {
        return transformationId + ":" + className + "." + methodName + "=" + count.get();
    }
}
