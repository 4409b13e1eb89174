/*
 * Implementations here either ignore every call (DefaultTraceRecorder) or print one prefixed line
 * per call and flush on recordFinished and endRun (FileTraceRecorder).
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * Follows, step by step, how a call graph is built from the samples of one snapshot.
 */
public interface TraceRecorder {

    void recordStep(String step);

    void recordSample(String label, CallStackRecord sample);

    void recordRoot(StackTraceElement rootFrame, int rootIndex);

    void recordFrame(String label, StackTraceElement frame);

    void recordElement(String label, CallElement element);

    void recordChild(CallElement parent, CallElement child);

    void recordExitCall(CallElement element, SnapshotExitCall exitCall);

    /**
     * The two ints carry no label; the file recorder prints the current index first, then the
     * match count.
     */
    void recordPosition(int currentIndex, int matchCount);

    void recordFlag(String label, boolean value);

    void recordGraph(CallGraph callGraph, Snapshot.CpuTimeCapture cpuTimeCapture);

    void recordError(Throwable error);

    /**
     * Both shown implementations treat recordFinished and endRun alike: the file recorder flushes
     * on each, and the default does nothing.
     */
    void recordFinished();

    void endRun();
}
