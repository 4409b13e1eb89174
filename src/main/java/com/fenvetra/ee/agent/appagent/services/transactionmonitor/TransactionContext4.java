package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdEvaluation;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionCompletionHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumSinkImpl;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One running business transaction: its definition, the thread that runs it, its exit calls,
 * errors, snapshot and the state that its interceptors share. Its exit calls are kept by the
 * execution context of {@link BaseTransaction}, which it is itself.
 */
public class TransactionContext4 extends BaseTransaction implements ExecutionContext {

    private static final AtomicInteger segmentIds = new AtomicInteger();

    private final int id = segmentIds.incrementAndGet();
    private final TransactionContext requestData;
    private final String requestGuid = UUID.randomUUID().toString();
    private final Thread thread = Thread.currentThread();
    private final List<ExitPointEntry> exitPoints = new ArrayList<ExitPointEntry>();
    private final List<ErrorDetails> errors = new ArrayList<ErrorDetails>();
    private final EumSinkImpl eumSink = new EumSinkImpl();

    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 entryPoint;
    private TransactionInfo transactionInfo;
    private TransactionCompletionHandler completionHandler;
    private TransactionDiscoveryConfig discoveryConfig;
    private ThresholdEvaluation thresholdEvaluation;
    private RequestUserExperience userExperience;
    private SnapshotRequest snapshotRequest;
    private ExitCall lastExitCall;
    private AgentSettings settings;

    private long startTime;
    private long endTime;
    private int sequenceNumber;
    private int responseSize;
    private String detail;
    private String correlationHeader;
    private String parentCorrelationName;
    private String subcategory;
    private String label;
    private String btKey;
    private String callId;
    private String stallReason;
    private String stallSnapshotMessage;

    private boolean active;
    private boolean completed;
    private boolean async;
    private boolean snapshotEnabled;
    private boolean snapshotActive;
    private boolean errorReported;
    private boolean flagged;
    private boolean marked;
    private boolean slow;
    private boolean resumed;
    private boolean callRoot;
    private boolean aborted;
    private boolean takeSnapshot;
    private boolean initialContextActive;
    private boolean diagSessionActive;

    public TransactionContext4(TransactionContext requestData, AgentSettings settings) {
        this.requestData = requestData;
        this.settings = settings;
    }

    public TransactionContext getRequestData() {
        return requestData;
    }

    public TransactionContext getTransactionContext() {
        return requestData;
    }

    public TransactionContext getContext() {
        return requestData;
    }

    public TransactionContext getBusinessTransaction() {
        return requestData;
    }

    public TransactionContext getBTContext() {
        return requestData;
    }

    /** The id of this transaction segment within the agent. */
    public int getId() {
        return id;
    }

    public String getName() {
        return requestData == null ? null : requestData.getInternalName();
    }

    public String getDisplayName() {
        return getName();
    }

    public String getTransactionName() {
        return getName();
    }

    public TransactionEntryPointType getEntryPointType() {
        return requestData == null ? null : requestData.getEntryPointType();
    }

    public String getRequestGuid() {
        return requestGuid;
    }

    public String getRequestGUID() {
        return requestGuid;
    }

    public String getIdentifier() {
        return requestGuid;
    }

    public Thread getThread() {
        return thread;
    }

    public Thread getExecutionThread() {
        return thread;
    }

    public long getThreadId() {
        return thread.getId();
    }

    /** The thread that runs this transaction, as the snapshot record names it. */
    public Thread newThread() {
        return thread;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public ExitCallData getExitCallData() {
        return executionContext.getExitCallData();
    }

    public void setExitCallData(ExitCallData exitCallData) {
        executionContext.setExitCallData(exitCallData);
    }

    public AgentSettings getSettings() {
        return settings;
    }

    public EumSinkImpl getEumSink() {
        return eumSink;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 entryPoint) {
        this.entryPoint = entryPoint;
    }

    public TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    public void setTransactionInfo(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    public TransactionCompletionHandler getCompletionHandler() {
        return completionHandler;
    }

    public TransactionCompletionHandler getSnapshotState() {
        return completionHandler;
    }

    public void setCompletionHandler(TransactionCompletionHandler completionHandler) {
        this.completionHandler = completionHandler;
    }

    public TransactionDiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public void setDiscoveryConfig(TransactionDiscoveryConfig discoveryConfig) {
        this.discoveryConfig = discoveryConfig;
    }

    public void setThresholdEvaluation(ThresholdEvaluation thresholdEvaluation) {
        this.thresholdEvaluation = thresholdEvaluation;
    }

    public RequestUserExperience getUserExperience() {
        return userExperience;
    }

    public void setUserExperience(RequestUserExperience userExperience) {
        this.userExperience = userExperience;
    }

    public void markStarted() {
        this.startTime = System.currentTimeMillis();
        this.active = true;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTimeTaken() {
        return (completed ? endTime : System.currentTimeMillis()) - startTime;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isEnded() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
        this.endTime = completed ? System.currentTimeMillis() : 0;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public void release() {
        this.active = false;
        setExitCall(null);
        this.snapshotActive = false;
    }

    public String getDescription() {
        return describe();
    }

    public String describe() {
        return getName() + '[' + requestGuid + "] on " + thread.getName();
    }

    public SnapshotRequest getSnapshotRequest() {
        return snapshotRequest;
    }

    public SnapshotRequest getSnapshot() {
        return snapshotRequest;
    }

    public void setSnapshotRequest(SnapshotRequest snapshotRequest) {
        this.snapshotRequest = snapshotRequest;
    }

    public void setSnapshot(SnapshotRequest snapshotRequest) {
        setSnapshotRequest(snapshotRequest);
    }

    public boolean hasSnapshot() {
        return snapshotRequest != null;
    }

    public boolean hasSnapshotData() {
        return snapshotRequest != null && !exitPoints.isEmpty();
    }

    public boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    public void setSnapshotEnabled(boolean snapshotEnabled) {
        this.snapshotEnabled = snapshotEnabled;
    }

    public boolean isSnapshotActive() {
        return snapshotActive;
    }

    public boolean isSnapshotting() {
        return snapshotActive;
    }

    public void setSnapshotActive(boolean snapshotActive) {
        this.snapshotActive = snapshotActive;
    }

    public void setTakeSnapshot(boolean takeSnapshot) {
        this.takeSnapshot = takeSnapshot;
    }

    public ExitCall getCurrentExitCall() {
        return getExitCall();
    }

    public ExitCall getLastExitCall() {
        return lastExitCall;
    }

    public void setCurrentExitCall(ExitCall exitCall) {
        if (getExitCall() != null) {
            this.lastExitCall = getExitCall();
        }
        setExitCall(exitCall);
    }

    public List<ExitPointEntry> getExitPoints() {
        return exitPoints;
    }

    public List<ExitPointEntry> getExitPointEntries() {
        return exitPoints;
    }

    public List<ExitPointEntry> getExitCalls() {
        return exitPoints;
    }

    public List<ExitPointEntry> getEntryPoints() {
        return exitPoints;
    }

    public boolean hasExitPointHistory() {
        return !exitPoints.isEmpty();
    }

    public int getExitCallCount() {
        return exitPoints.size();
    }

    public int getSequenceNumber() {
        return ++sequenceNumber;
    }

    public void addError(ErrorDetails error) {
        errors.add(error);
    }

    public List<ErrorDetails> getErrors() {
        return errors;
    }

    public List<ErrorDetails> getErrorDetails() {
        return errors;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public boolean isErrorReported() {
        return errorReported;
    }

    public void setErrorReported(boolean errorReported) {
        this.errorReported = errorReported;
    }

    public void setDetailString(String detail) {
        this.detail = detail;
    }

    public void setExitCallDetail(String detail) {
        setDetailString(detail);
    }

    /** The correlation header that the transaction arrived with. */
    public String getCorrelationId() {
        return correlationHeader;
    }

    public void setCorrelationHeader(String correlationHeader) {
        this.correlationHeader = correlationHeader;
    }

    public String getParentCorrelationName() {
        return parentCorrelationName;
    }

    public void setParentCorrelationName(String parentCorrelationName) {
        this.parentCorrelationName = parentCorrelationName;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public String getBtKey() {
        return btKey;
    }

    public void setBtKey(String btKey) {
        this.btKey = btKey;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public void setSlow(boolean slow) {
        this.slow = slow;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public void setCallRoot(boolean callRoot) {
        this.callRoot = callRoot;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    /** Marks that a diagnostic session runs on this transaction's business transaction. */
    public void setDiagSessionActive(boolean diagSessionActive) {
        this.diagSessionActive = diagSessionActive;
    }

    /** Whether a diagnostic session runs on it: its hotspot data is then collected. */
    public boolean isDebugMode() {
        return diagSessionActive;
    }

    public void setInitialContextActive(boolean initialContextActive) {
        this.initialContextActive = initialContextActive;
    }

    public void setResponseSize(int responseSize) {
        this.responseSize = responseSize;
    }

    public void setStallReason(String stallReason) {
        this.stallReason = stallReason;
    }

    public boolean isStalled() {
        return stallReason != null;
    }

    public String getStallInfo() {
        return stallReason;
    }

    public void setStallSnapshotMessage(String stallSnapshotMessage) {
        this.stallSnapshotMessage = stallSnapshotMessage;
    }

    public String toString() {
        return describe();
    }

    private volatile boolean suppressed;

    /** Whether the snapshot of this transaction leaves its exit calls out. */
    public boolean isSuppressed() {
        return suppressed;
    }

    private final java.util.List<Object[]> infoPointData = new java.util.ArrayList<Object[]>();

    /** Records a call of an information point in this transaction: the point's data and the call's time. */
    public void addInfoPointData(String data, int elapsed) {
        infoPointData.add(new Object[] {data, elapsed});
    }
}
