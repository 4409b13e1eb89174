/*
 * Turns each recording call into one line of text, starts it with a fixed prefix and prints it to
 * the given writer. Only recordFinished and endRun flush the writer, so lines can wait in its
 * buffer until one of them runs. The recorder never closes the writer and adds no locking of its
 * own.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.io.PrintWriter;

/**
 * Writes each step of a call graph's building to a trace file, one line each, headed by the
 * agent's name and the request's GUID.
 */
public class FileTraceRecorder implements TraceRecorder {

    private final PrintWriter writer;

    /**
     * Built once in the constructor. For agent a1 and GUID g7 the prefix is "a1 g7 ", so the step
     * "start" prints as "a1 g7 start".
     */
    private final String prefix;

    public FileTraceRecorder(PrintWriter writer, String agentName, String requestGuid) {
        this.writer = writer;
        this.prefix = agentName + ' ' + requestGuid + ' ';
    }

    private void line(String text) {
        writer.println(prefix + text);
    }

    public void recordStep(String step) {
        line(step);
    }

    public void recordSample(String label, CallStackRecord sample) {
        line(label + ' ' + sample);
    }

    /**
     * The index comes before the frame here, as in "3 " followed by the frame's text.
     */
    public void recordRoot(StackTraceElement rootFrame, int rootIndex) {
        line(rootIndex + " " + rootFrame);
    }

    public void recordFrame(String label, StackTraceElement frame) {
        line(label + ' ' + frame);
    }

    public void recordElement(String label, CallElement element) {
        line(label + ' ' + element);
    }

    public void recordChild(CallElement parent, CallElement child) {
        line(parent + " > " + child);
    }

    public void recordExitCall(CallElement element, SnapshotExitCall exitCall) {
        line(element + " -> " + exitCall);
    }

    public void recordPosition(int currentIndex, int matchCount) {
        line(currentIndex + " " + matchCount);
    }

    public void recordFlag(String label, boolean value) {
        line(label + ' ' + value);
    }

    public void recordGraph(CallGraph callGraph, Snapshot.CpuTimeCapture cpuTimeCapture) {
        // The CPU-time capture is written before the graph, each as its toString gives it.
        line(cpuTimeCapture + " " + callGraph);
    }

    public void recordError(Throwable error) {
        // The error's text goes on one prefixed line. Its stack trace follows without the prefix,
        // one frame per line.
        line(String.valueOf(error));
        error.printStackTrace(writer);
    }

    public void recordFinished() {
        writer.flush();
    }

    public void endRun() {
        writer.flush();
    }
}
