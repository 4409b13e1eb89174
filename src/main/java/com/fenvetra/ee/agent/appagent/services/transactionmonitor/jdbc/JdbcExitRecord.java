package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.Clock;

/**
 * One JDBC result that a thread is reading: when it started, the rows read so far and the
 * snapshot calls that report it.
 */
public class JdbcExitRecord {
    private String className;
    private String methodName;
    private SnapshotExitCall exitCall;
    private SnapshotExitCall summaryCall;
    private long startTime;
    private long endTime;
    private long elapsed;
    private int rowCount;
    private boolean finished;

    /** Clears the record for a new result, starting its clock now. */
    void start() {
        className = null;
        methodName = null;
        exitCall = null;
        summaryCall = null;
        startTime = Clock.now();
        endTime = 0L;
        elapsed = 0L;
        rowCount = 0;
        finished = false;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public SnapshotExitCall getExitCall() {
        return exitCall;
    }

    public void setExitCall(SnapshotExitCall exitCall) {
        this.exitCall = exitCall;
    }

    /** The snapshot call recorded for a slow result. */
    public SnapshotExitCall getSummaryCall() {
        return summaryCall;
    }

    public void setSnapshotCall(SnapshotExitCall summaryCall) {
        this.summaryCall = summaryCall;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    /** Counts one more row read. */
    public void markComplete() {
        rowCount++;
    }

    public int getRowCount() {
        return rowCount;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getComponentId() {
        return exitCall != null ? exitCall.getToComponentId() : null;
    }

    /** The SQL of the statement, or else the method that returned the result. */
    public String getDetailString() {
        if (exitCall != null && exitCall.getDetailString() != null) {
            return exitCall.getDetailString();
        }
        return className + "." + methodName;
    }
}
