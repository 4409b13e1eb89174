package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.List;

/** TODO */
public class CallElement {
    private long blockTime;
    private CallElement[] children;
    private String childrenListForDebug;
    private String className;
    private long cpuTime;
    private int exitCalls;
    private int lastChild;
    private int lineNumber;
    private List lockList;
    private String methodName;
    private long startTimeInMilliSecs;
    private int timeSpentInMilliSec;
    private long waitTime;
    private boolean closed;
    private boolean loop;
    private int loopCount;
    private ResolvedCall resolvedCall;

    public long getBlockTime() {
        return blockTime;
    }

    public void setBlockTime(long blockTime) {
        this.blockTime = blockTime;
    }

    public CallElement[] getChildren() {
        return children;
    }

    public String getChildrenListForDebug() {
        return childrenListForDebug;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public int getExitCalls() {
        return exitCalls;
    }

    public int getLastChild() {
        return lastChild;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public List getLockList() {
        return lockList;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public long getStartTimeInMilliSecs() {
        return startTimeInMilliSecs;
    }

    public void setStartTimeInMilliSecs(long startTimeInMilliSecs) {
        this.startTimeInMilliSecs = startTimeInMilliSecs;
    }

    public int getTimeSpentInMilliSec() {
        return timeSpentInMilliSec;
    }

    public void setTimeSpentInMilliSec(int timeSpentInMilliSec) {
        this.timeSpentInMilliSec = timeSpentInMilliSec;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setResolvedCall(ResolvedCall resolvedCall) {
        this.resolvedCall = resolvedCall;
    }

    // OTHERS: [('addBlockingInfo', 'ContentionInfo'), ('addChild', 'CallElement'), ('addExitCall', 'SnapshotExitCall'), ('addServiceEndPointId', 'long'), ('flatten', ''), ('hasContentionInfo', ''), ('setClosed', '')]
}
