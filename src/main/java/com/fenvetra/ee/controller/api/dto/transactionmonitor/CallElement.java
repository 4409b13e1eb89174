/*
 * Builds each call-graph node in two phases. Children are first appended to a working list that
 * getLastChild reads, then flatten copies them into the array that getChildren returns, and
 * releaseChildList can drop the list afterwards. Exit calls are linked in both directions,
 * contention records live in a list created on first use, and service endpoint ids pile up without
 * removing duplicates.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.agent.util.Log4jAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame of a snapshot's call graph: its method, times, lock contention, exit calls and children. Children are
 * collected in a list while the graph is built and flattened into an array when the element is closed.
 */
public class CallElement {
    /**
     * One empty array shared by every element; a zero-length array cannot be changed, so sharing
     * it is harmless.
     */
    private static final CallElement[] NO_CHILDREN = new CallElement[0];

    private String className;
    private String methodName;
    private int lineNumber;
    private ResolvedCall resolvedCall;
    private long startTimeInMilliSecs;
    /**
     * An int, unlike the long time fields below.
     */
    private int timeSpentInMilliSec;
    private long blockTime;
    private long waitTime;
    private long cpuTime;
    /**
     * Goes only from false to true; nothing here resets it.
     */
    private boolean closed;
    private boolean loop;
    private int loopCount;
    /**
     * The working list while the graph is built; releaseChildList swaps it for a new empty list.
     */
    private List<CallElement> childList = new ArrayList<CallElement>();
    /**
     * Stays NO_CHILDREN until flatten finds at least one child in the list.
     */
    private CallElement[] children = NO_CHILDREN;
    private final List<SnapshotExitCall> exitCalls = new ArrayList<SnapshotExitCall>();
    /**
     * Stays null until the first addBlockingInfo call.
     */
    private ArrayList<ContentionInfo> lockList;
    private final List<Long> serviceEndPointIds = new ArrayList<Long>();

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setResolvedCall(ResolvedCall resolvedCall) {
        this.resolvedCall = resolvedCall;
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

    public long getBlockTime() {
        return blockTime;
    }

    public void setBlockTime(long blockTime) {
        this.blockTime = blockTime;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed() {
        this.closed = true;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    /**
     * The new child shows up in getChildren only after the next flatten.
     */
    public void addChild(CallElement child) {
        childList.add(child);
    }

    /**
     * Returns null when the list is empty, which includes any time after releaseChildList.
     */
    public CallElement getLastChild() {
        return childList.isEmpty() ? null : childList.get(childList.size() - 1);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<CallElement> getChildrenListForDebug() {
        return childList;
    }

    /** Moves the children collected so far into the array that {@link #getChildren()} gives. */
    public void flatten() {
        // An empty list leaves the current array alone, so calling flatten after releaseChildList
        // keeps the children from before; with three children added, the array holds those three
        // in the order they were added.
        if (!childList.isEmpty()) {
            children = childList.toArray(new CallElement[0]);
        }
    }

    public CallElement[] getChildren() {
        return children;
    }

    /** Drops the working list of children once they have been flattened. */
    void releaseChildList() {
        // If this runs before flatten, the children collected so far are lost.
        childList = new ArrayList<CallElement>();
    }

    public void addExitCall(SnapshotExitCall exitCall) {
        exitCalls.add(exitCall);
        // Sets the back-link to this element, so an exit call added to a second element ends up
        // pointing only at the second.
        exitCall.setCallElement(this);
    }

    public void removeExitCall(SnapshotExitCall exitCall, Log4jAdapter logger) {
        // The removal matches by equals; a call that is not in the list is only logged, and only
        // at debug level.
        if (!exitCalls.remove(exitCall) && logger.isDebugEnabled()) {
            logger.debug("exit call not in call element " + className + "." + methodName + ": " + exitCall);
        }
        // The back-link is cleared whether or not the call was found.
        exitCall.setCallElement(null);
    }

    public SnapshotExitCall[] getExitCalls() {
        // Returns null instead of an empty array, so callers must check for null.
        return exitCalls.isEmpty() ? null : exitCalls.toArray(SnapshotExitCall.EMPTY);
    }

    public void addBlockingInfo(ContentionInfo info) {
        if (lockList == null) {
            lockList = new ArrayList<ContentionInfo>();
        }
        lockList.add(info);
    }

    /**
     * False both when no list exists yet and when the list is empty.
     */
    public boolean hasContentionInfo() {
        return lockList != null && !lockList.isEmpty();
    }

    public ArrayList<ContentionInfo> getLockList() {
        // Can return null, and when it does not, it returns the live list.
        return lockList;
    }

    public void addServiceEndPointId(long id) {
        serviceEndPointIds.add(id);
    }

    @Override
    public String toString() {
        // Gives "null.null" when neither name has been set.
        return className + "." + methodName;
    }
}
