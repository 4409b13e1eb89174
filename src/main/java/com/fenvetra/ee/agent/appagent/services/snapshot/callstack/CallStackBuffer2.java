package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.spi.Snapshottable;

import java.util.ArrayList;
import java.util.List;

/**
 * The call stacks that a sampler took for the exit call that runs now: the thread's blocked,
 * waited and CPU times are recorded on each of them.
 */
public final class CallStackBuffer2 implements Snapshottable {

    private final List<CallStackRecord> records = new ArrayList<CallStackRecord>();

    CallStackBuffer2(Object accessMarker) {
    }

    public synchronized void add(CallStackRecord record) {
        records.add(record);
    }

    public synchronized void clear() {
        records.clear();
    }

    @Override
    public synchronized void setTimes(long blockedTime, long waitedTime, long cpuTime) {
        for (CallStackRecord record : records) {
            record.setTimes(blockedTime, waitedTime, cpuTime);
        }
    }
}
