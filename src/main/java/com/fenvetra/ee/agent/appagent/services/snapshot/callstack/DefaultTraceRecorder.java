/*
 * Every recording method has an empty body, so a call writes nothing and keeps nothing. One shared
 * instance can therefore stand wherever a TraceRecorder is needed.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * The trace recorder when call-graph tracing is off: it records nothing.
 */
public final class DefaultTraceRecorder implements TraceRecorder {

    /**
     * The recorder holds no state, so a single instance serves every caller. The private
     * constructor keeps it the only one.
     */
    public static final DefaultTraceRecorder INSTANCE = new DefaultTraceRecorder();

    private DefaultTraceRecorder() {
    }

    public void recordStep(String step) {
    }

    public void recordSample(String label, CallStackRecord sample) {
    }

    public void recordRoot(StackTraceElement rootFrame, int rootIndex) {
    }

    public void recordFrame(String label, StackTraceElement frame) {
    }

    public void recordElement(String label, CallElement element) {
    }

    public void recordChild(CallElement parent, CallElement child) {
    }

    public void recordExitCall(CallElement element, SnapshotExitCall exitCall) {
    }

    public void recordPosition(int currentIndex, int matchCount) {
    }

    public void recordFlag(String label, boolean value) {
    }

    public void recordGraph(CallGraph callGraph, Snapshot.CpuTimeCapture cpuTimeCapture) {
    }

    /**
     * Errors are dropped too: nothing is printed or rethrown.
     */
    public void recordError(Throwable error) {
    }

    public void recordFinished() {
    }

    /**
     * Nothing is buffered, so ending a run has nothing to flush.
     */
    public void endRun() {
    }
}
