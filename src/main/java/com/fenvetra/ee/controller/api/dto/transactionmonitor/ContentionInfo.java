/*
 * Records one lock wait in a call-graph frame: the lock, the thread that owned it, the start and
 * end times, and the class, method and line where it happened.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** A lock that a call-graph frame waited for. */
public class ContentionInfo {
    /**
     * Starts at -1, which separates a wait whose end was never recorded from any real end time;
     * startTime has no marker like this and defaults to 0.
     */
    private long endTime = -1L;
    private String lockName;
    private long startTime;
    private String threadOwner;
    private String className;
    private int lineNumber;
    private String methodName;

    /**
     * Can still be -1 when read, so callers must handle that value.
     */
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getThreadOwner() {
        return threadOwner;
    }

    public void setThreadOwner(String threadOwner) {
        this.threadOwner = threadOwner;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
