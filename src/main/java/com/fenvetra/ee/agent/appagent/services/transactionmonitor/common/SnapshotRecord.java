/*
 * Collects a finished transaction's snapshot data. The business transaction, request GUID and
 * entry point type are fixed when the record is made. Every other value stays null, zero or false
 * until its setter fills it. The set of service endpoints is made together with the record and is
 * filled in place through its getter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ServiceEndPointSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What a finished transaction leaves for its snapshot: the business transaction, the request's
 * identity and timing, its thread, its errors and the data gathered for the segment.
 */
public class SnapshotRecord {
    /**
     * Final, as are the GUID and entry point type below; the constructor accepts them as given and
     * does not check them for null.
     */
    private final TransactionContext transaction;
    private final String requestGUID;
    private final TransactionEntryPointType entryPointType;
    /**
     * Every field from here to snapshotSummary keeps its Java default (null, 0 or false) until its
     * setter runs, and each setter stores the reference it is given.
     */
    private RequestUserExperience userExperience;
    /**
     * Raw Map and List types are used here and below, so nothing limits the types of their keys or
     * elements.
     */
    private Map transactionProperties;
    private long localStartTime;
    private long startTime;
    private long timeTaken;
    private String threadId;
    private String threadName;
    private Collection<ErrorDetails> errorDetails;
    private boolean continuing;
    private List exceptions;
    private List dataCollectors;
    private Map businessData;
    private CallElement callGraphRoot;
    private Object captureLevel;
    private List<ExitPointEntry> exitCalls;
    private String summary;
    private List<MatchPoint> matchPoints;
    private Object snapshotSummary;
    /**
     * One set is made for each record and no setter replaces it; callers add endpoints to the
     * instance that getServiceEndPoints returns.
     */
    private final ServiceEndPointSet serviceEndPoints = new ServiceEndPointSet();

    public SnapshotRecord(TransactionContext transaction, String requestGUID, TransactionEntryPointType entryPointType) {
        this.transaction = transaction;
        this.requestGUID = requestGUID;
        this.entryPointType = entryPointType;
    }

    /** The ids of the service endpoints that the transaction went through. */
    public ServiceEndPointSet getServiceEndPoints() {
        // Returns the live set and not a copy, so whatever a caller adds is part of this record.
        return serviceEndPoints;
    }

    public TransactionContext getTransaction() {
        return transaction;
    }

    public String getRequestGUID() {
        return requestGUID;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public RequestUserExperience getUserExperience() {
        return userExperience;
    }

    public void setUserExperience(RequestUserExperience userExperience) {
        this.userExperience = userExperience;
    }

    public Map getTransactionProperties() {
        // Null until setTransactionProperties runs.
        return transactionProperties;
    }

    public void setTransactionProperties(Map transactionProperties) {
        this.transactionProperties = transactionProperties;
    }

    public long getLocalStartTime() {
        return localStartTime;
    }

    public void setLocalStartTime(long localStartTime) {
        this.localStartTime = localStartTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTimeTaken(long timeTaken) {
        this.timeTaken = timeTaken;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public Collection<ErrorDetails> getErrorDetails() {
        // Null until setErrorDetails runs; the collection passed in is kept as is, so later
        // changes to it show here.
        return errorDetails;
    }

    public void setErrorDetails(Collection<ErrorDetails> errorDetails) {
        this.errorDetails = errorDetails;
    }

    public void setContinuing(boolean continuing) {
        this.continuing = continuing;
    }

    public void setExceptions(List exceptions) {
        this.exceptions = exceptions;
    }

    public List getDataCollectors() {
        // Null until setDataCollectors runs; the list is shared with whoever passed it in.
        return dataCollectors;
    }

    public void setDataCollectors(List dataCollectors) {
        this.dataCollectors = dataCollectors;
    }

    public void setBusinessData(Map businessData) {
        this.businessData = businessData;
    }

    public void setCallGraphRoot(CallElement callGraphRoot) {
        this.callGraphRoot = callGraphRoot;
    }

    public void setCaptureLevel(Object captureLevel) {
        this.captureLevel = captureLevel;
    }

    /**
     * The list is kept by reference, so exit calls added to it afterwards are part of the record.
     */
    public void setExitCalls(List<ExitPointEntry> exitCalls) {
        this.exitCalls = exitCalls;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setMatchPoints(List<MatchPoint> matchPoints) {
        this.matchPoints = matchPoints;
    }

    public void setSnapshotSummary(Object snapshotSummary) {
        this.snapshotSummary = snapshotSummary;
    }
}
