/*
 * Carries the snapshot of one segment of a request: thread identity, start times, latency, wait
 * and block totals, the exit calls made, log messages, business data and an optional call graph
 * wrapped in TransactionSnapshotData. Setters store their arguments as given, and no member
 * computes or checks one field from another. Related fields, such as the truncation flag and its
 * message or the delayed deep-dive flag and its offset, stay in step only if whoever fills the
 * object sets both. Arrays and the snapshot data are held by reference.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/** The snapshot of one segment of a request, as sent to the controller. */
public class RequestSegmentData {
    private String userExperience;
    private String threadName;
    private String threadID;
    private String stallDump;
    private String snapshotExitSequence;
    /**
     * A primitive long array that stays null until setServiceEndPointIds is called, rather than
     * starting empty.
     */
    private long[] serviceEndPointIds;
    private long serverStartTime;
    private long localStartTime;
    private String endToEndUserExperience;
    /**
     * Kept as a long, while timeTakenInMilliSecs below is an int; the two are set separately and
     * neither is derived from the other.
     */
    private long endToEndLatency;
    private long applicationComponentNodeId;
    private long applicationComponentId;
    /**
     * Wait and block totals are plain longs with getters and setters that start at 0; nothing here
     * adds to them, so a caller sets the whole total.
     */
    private long totalWaitTime;
    private long totalBlockTime;
    private long businessTransactionId;
    /**
     * Held as a free-form string, and the setter accepts any value, including null.
     */
    private String deepDivePolicy;
    /**
     * The offset has its own getter and setter and is stored whether or not delayedDeepDive is
     * true.
     */
    private int delayedDeepDiveOffSet;
    private String diagnosticSessionGUID;
    /**
     * Log messages are name-value pairs that setLogMessages stores by reference and getLogMessages
     * returns as the same array.
     */
    private NameValuePair[] logMessages;
    private String requestGUID;
    /**
     * Starts null, not empty. getSnapshotExitCalls returns the array itself, so a caller that
     * writes into it changes this segment's data.
     */
    private SnapshotExitCall[] snapshotExitCalls;
    private String summary;
    private boolean delayedDeepDive;
    /**
     * The flag and exitCallsDataTruncationMessage are set through separate setters, and setting
     * one leaves the other untouched.
     */
    private boolean exitCallsDataTruncated;
    private boolean firstInChain;
    private NameValuePair[] businessData;
    private String callChain;
    private String exitCallsDataTruncationMessage;
    /**
     * Read through isHasDeepDiveData and set independently of snapshotData, so true does not by
     * itself mean a call graph is attached.
     */
    private boolean hasDeepDiveData;
    /**
     * Read the call graph as getSnapshotData().getCallGraph(); the outer reference is null until
     * setSnapshotData is called, so check it first.
     */
    private TransactionSnapshotData snapshotData;
    /**
     * Milliseconds as an int, so values above Integer.MAX_VALUE cannot be held; it is 0 until set.
     */
    private int timeTakenInMilliSecs;
    private NameValuePair[] transactionProperties;

    public long getBusinessTransactionId() {
        return businessTransactionId;
    }

    public void setBusinessTransactionId(long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }

    public String getDeepDivePolicy() {
        return deepDivePolicy;
    }

    public int getDelayedDeepDiveOffSet() {
        return delayedDeepDiveOffSet;
    }

    public void setDelayedDeepDiveOffSet(int delayedDeepDiveOffSet) {
        this.delayedDeepDiveOffSet = delayedDeepDiveOffSet;
    }

    public String getDiagnosticSessionGUID() {
        return diagnosticSessionGUID;
    }

    public NameValuePair[] getLogMessages() {
        return logMessages;
    }

    public String getRequestGUID() {
        return requestGUID;
    }

    public SnapshotExitCall[] getSnapshotExitCalls() {
        return snapshotExitCalls;
    }

    public void setSnapshotExitCalls(SnapshotExitCall[] snapshotExitCalls) {
        this.snapshotExitCalls = snapshotExitCalls;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isDelayedDeepDive() {
        return delayedDeepDive;
    }

    public void setDelayedDeepDive(boolean delayedDeepDive) {
        this.delayedDeepDive = delayedDeepDive;
    }

    public boolean isExitCallsDataTruncated() {
        return exitCallsDataTruncated;
    }

    public void setExitCallsDataTruncated(boolean exitCallsDataTruncated) {
        this.exitCallsDataTruncated = exitCallsDataTruncated;
    }

    public boolean isFirstInChain() {
        return firstInChain;
    }

    public void setFirstInChain(boolean firstInChain) {
        this.firstInChain = firstInChain;
    }

    public void setBusinessData(NameValuePair[] businessData) {
        this.businessData = businessData;
    }

    public void setCallChain(String callChain) {
        this.callChain = callChain;
    }

    public void setExitCallsDataTruncationMessage(String exitCallsDataTruncationMessage) {
        this.exitCallsDataTruncationMessage = exitCallsDataTruncationMessage;
    }

    public void setHasDeepDiveData(boolean hasDeepDiveData) {
        this.hasDeepDiveData = hasDeepDiveData;
    }

    public void setSnapshotData(TransactionSnapshotData snapshotData) {
        this.snapshotData = snapshotData;
    }

    public TransactionSnapshotData getSnapshotData() {
        return snapshotData;
    }

    public void setTimeTakenInMilliSecs(int timeTakenInMilliSecs) {
        this.timeTakenInMilliSecs = timeTakenInMilliSecs;
    }

    public void setTransactionProperties(NameValuePair[] transactionProperties) {
        this.transactionProperties = transactionProperties;
    }

    public long getTotalBlockTime() {
        return totalBlockTime;
    }

    public void setTotalBlockTime(long totalBlockTime) {
        this.totalBlockTime = totalBlockTime;
    }

    public long getTotalWaitTime() {
        return totalWaitTime;
    }

    public void setTotalWaitTime(long totalWaitTime) {
        this.totalWaitTime = totalWaitTime;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    public void setRequestGUID(String requestGUID) {
        this.requestGUID = requestGUID;
    }

    public boolean isHasDeepDiveData() {
        return hasDeepDiveData;
    }

    public void setDeepDivePolicy(String deepDivePolicy) {
        this.deepDivePolicy = deepDivePolicy;
    }

    public void setDiagnosticSessionGUID(String diagnosticSessionGUID) {
        this.diagnosticSessionGUID = diagnosticSessionGUID;
    }

    public void setEndToEndLatency(long endToEndLatency) {
        this.endToEndLatency = endToEndLatency;
    }

    public void setEndToEndUserExperience(String endToEndUserExperience) {
        this.endToEndUserExperience = endToEndUserExperience;
    }

    public void setLocalStartTime(long localStartTime) {
        this.localStartTime = localStartTime;
    }

    public void setLogMessages(NameValuePair[] logMessages) {
        this.logMessages = logMessages;
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public void setServiceEndPointIds(long[] serviceEndPointIds) {
        this.serviceEndPointIds = serviceEndPointIds;
    }

    public void setSnapshotExitSequence(String snapshotExitSequence) {
        this.snapshotExitSequence = snapshotExitSequence;
    }

    public void setStallDump(String stallDump) {
        this.stallDump = stallDump;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setUserExperience(String userExperience) {
        this.userExperience = userExperience;
    }
}
