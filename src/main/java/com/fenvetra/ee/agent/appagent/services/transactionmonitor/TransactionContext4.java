package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager3;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdEvaluation;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionCompletionHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumSinkImpl;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One running business transaction: its definition, the thread that runs it, its exit calls,
 * errors, snapshot and the state that its interceptors share. Its exit calls are kept by the
 * execution context of {@link BaseTransaction}, which it is itself.
 */
public class TransactionContext4 extends BaseTransaction implements ExecutionContext, MetricSnapshot,
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionState {

    private static final AtomicInteger segmentIds = new AtomicInteger();

    private final int id = segmentIds.incrementAndGet();
    private TransactionContext requestData;
    private String requestGuid = UUID.randomUUID().toString();
    private final Thread thread = Thread.currentThread();
    private final List<ExitPointEntry> exitPoints = new ArrayList<ExitPointEntry>();
    private final List<ErrorDetails> errors = new ArrayList<ErrorDetails>();
    private final EumSinkImpl eumSink = new EumSinkImpl();

    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 entryPoint;
    private TransactionInfo transactionInfo;
    private TransactionCompletionHandler completionHandler;
    private TransactionDiscoveryConfig discoveryConfig;
    private ThresholdEvaluation thresholdEvaluation;
    private Map[] trackers;
    private RequestUserExperience userExperience;
    private SnapshotRequest snapshotRequest;
    private ExitCall lastExitCall;
    private AgentSettings settings;
    private RootNodeKey rootNodeKey;
    private long[] threadStatsAtStart;
    private String correlationData;
    private String path;
    private final Map<String, String> customData = new HashMap<String, String>();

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
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData exitCallData;
    private boolean completed;
    private boolean async;
    private boolean snapshotEnabled;
    private boolean snapshotActive;
    private boolean errorReported;
    private boolean flagged;
    private boolean marked;
    private boolean latencyFlagged;
    private boolean flagPropagated;
    private boolean subcategorySuppressed;
    private boolean alternateFlagged;
    private boolean singleTier;
    private boolean resolved;
    private boolean restored;
    private boolean lateCorrelating;
    private boolean hasCorrelationConfig;
    private String customEntryPointName;
    private String operationName;
    private String autoDiscovered;
    private String specification;
    private String asyncContinuationTemplate;
    private boolean slow;
    private boolean resumed;
    private boolean callRoot;
    private boolean aborted;
    private boolean takeSnapshot;
    private boolean initialContextActive;
    private boolean diagSessionActive;
    private boolean asyncParent;
    private boolean crossAppCall;
    private boolean continuing;
    private boolean inflightSlowSession;
    private boolean sampled;
    private boolean nested;
    private boolean collectCPU;
    private boolean closing;
    private boolean discoverable;
    private boolean nameLocked;
    private final ConfigurationChangeEvent rateCounter = new ConfigurationChangeEvent(0);
    private String customName;
    private String hotspotTag;
    private String inflightSnapshotName;
    private String expectedTimeInMillis;
    private String category;
    private List<MatchPoint> cachedMatchPoints;
    private List<MatchPoint> transactionItems;

    private CallChain callChain;
    private CrossAppBreadCrumb crossAppCorrelation;
    private String callerRequestData;
    private String marker;
    private String rawHeader;
    private Object requestDetails;
    private boolean forced;
    private boolean explicit;
    private boolean timeoutEnabled;
    private boolean sendHttpPayload;
    private boolean trackingMode;

    public TransactionContext4(TransactionContext requestData, AgentSettings settings) {
        this.requestData = requestData;
        this.settings = settings;
    }

    /**
     * A transaction of that business transaction run by that thread, with the settings of the
     * thread that starts it.
     */
    protected TransactionContext4(TransactionContext requestData, Thread thread) {
        super(thread);
        this.requestData = requestData;
        TransactionMonitor hub = TransactionMonitor.getInstance();
        this.settings = hub == null ? null : hub.getTransactionContext().getSettings();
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
    public String getId() {
        return String.valueOf(id);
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

    public String getRequestId() {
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

    public AgentSettings getSettings() {
        return settings;
    }

    public EumSinkImpl getEumSink() {
        return eumSink;
    }

    /** The business transaction that this transaction runs. */
    public TransactionContext getEntryPoint() {
        return requestData;
    }

    private TransactionContext4 parentTransaction;

    /** The transaction that forked the thread this transaction continues it on; null when it continues none. */
    public void setParentTransaction(TransactionContext4 parentTransaction) {
        this.parentTransaction = parentTransaction;
    }

    private boolean snapshotLimitReached;

    /** How many exit calls this transaction's forks pushed on its exit-call tracker's call stack. */
    public int getSnapshotCount() {
        return getExitCallTracker().getCallStack().size();
    }

    /** The transaction while its snapshot is being taken (its snapshot state is kept on it); null while none is. */
    public TransactionContext4 getActiveSnapshot() {
        return snapshotActive ? this : null;
    }

    /** Starts taking this transaction's snapshot. */
    public void startSnapshot() {
        setSnapshotActive(true);
    }

    /** Whether a fork found the snapshot exit-call limit reached (it is warned of once). */
    public boolean isSnapshotLimitReached() {
        return snapshotLimitReached;
    }

    public void setSnapshotLimitReached(boolean snapshotLimitReached) {
        this.snapshotLimitReached = snapshotLimitReached;
    }

    /** The business transaction of the first transaction that the chain of forks this one continues began in; null when it continues none. */
    public TransactionContext getRootEntry() {
        if (parentTransaction == null) {
            return null;
        }
        TransactionContext root = parentTransaction.getRootEntry();
        return root != null ? root : parentTransaction.getEntryPoint();
    }

    public void setEntryPoint(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 entryPoint) {
        this.entryPoint = entryPoint;
    }

    /** The entry point data that the interceptor which started this transaction resolved (a web service's call details...). */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 getExitCallContext() {
        return entryPoint;
    }

    /** Whether trackers left data for this transaction's snapshot. */
    public boolean hasTrackers() {
        return trackers != null && trackers.length > 0;
    }

    public Map[] getTrackers() {
        return trackers;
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

    public TransactionCompletionHandler getRequestMonitor() {
        return completionHandler;
    }

    /** Whether this transaction's end is reported in its business transaction's metrics. */
    public boolean isReportable() {
        return isMetricsEnabled();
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

    /** The evaluation that the transaction ended with: its result and the message telling why. */
    public ThresholdEvaluation getErrorInfo() {
        return thresholdEvaluation;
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
        TransactionMonitor hub = TransactionMonitor.getInstance();
        if (hub != null && hub.isBTCPUMonitoringEnabled()) {
            this.threadStatsAtStart = readThreadStats();
        }
    }

    /**
     * Whether the CPU, blocked and waited times of the thread are measured for this transaction:
     * when BT CPU monitoring was on as it started.
     */
    public boolean isThreadMetricsEnabled() {
        return threadStatsAtStart != null;
    }

    /** The CPU time the thread spent on this transaction so far, in ms. */
    public long getCpuTime() {
        return threadStatSinceStart(0);
    }

    /** The CPU time the thread spent in user mode on this transaction so far, in ms. */
    public long getUserTime() {
        return threadStatSinceStart(1);
    }

    public long getBlockedTime() {
        return threadStatSinceStart(2);
    }

    public long getBlockedCount() {
        return threadStatSinceStart(3);
    }

    public long getWaitedTime() {
        return threadStatSinceStart(4);
    }

    public long getWaitedCount() {
        return threadStatSinceStart(5);
    }

    private long threadStatSinceStart(int index) {
        return threadStatsAtStart == null ? 0L : readThreadStats()[index] - threadStatsAtStart[index];
    }

    /** CPU and user time (ms), blocked time and count, waited time and count of the thread. */
    private long[] readThreadStats() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long threadId = thread.getId();
        boolean cpu = threads.isThreadCpuTimeSupported() && threads.isThreadCpuTimeEnabled();
        ThreadInfo info = threads.getThreadInfo(threadId);
        return new long[] {
                cpu ? Math.max(0L, threads.getThreadCpuTime(threadId)) / 1000000L : 0L,
                cpu ? Math.max(0L, threads.getThreadUserTime(threadId)) / 1000000L : 0L,
                info == null ? 0L : Math.max(0L, info.getBlockedTime()),
                info == null ? 0L : info.getBlockedCount(),
                info == null ? 0L : Math.max(0L, info.getWaitedTime()),
                info == null ? 0L : info.getWaitedCount()};
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * A transaction restored from its saved info keeps the start time it had.
     */
    public void setStartTimestamp(long startTime) {
        this.startTime = startTime;
    }

    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    public void setExitPoints(List<ExitPointEntry> exitPoints) {
        this.exitPoints.clear();
        this.exitPoints.addAll(exitPoints);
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

    /** The state a framework's interceptors keep on this transaction until the end of its response. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData getExitCallData() {
        return exitCallData;
    }

    public void setExitCallData(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData exitCallData) {
        this.exitCallData = exitCallData;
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
        return getSnapshotRequest();
    }

    public void setSnapshotRequest(SnapshotRequest snapshotRequest) {
        this.snapshotRequest = snapshotRequest;
    }

    public void setSnapshot(SnapshotRequest snapshotRequest) {
        setSnapshotRequest(snapshotRequest);
    }

    public boolean hasSnapshot() {
        return getSnapshotRequest() != null;
    }

    public boolean hasSnapshotData() {
        return getSnapshotRequest() != null && !exitPoints.isEmpty();
    }

    public boolean isSnapshotEnabled() {
        return snapshotActive;
    }

    public void setSnapshotEnabled(boolean snapshotEnabled) {
        this.snapshotActive = snapshotEnabled;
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

    private int invalidatedExitCalls;

    /** Counts an exit call of this transaction whose hand-off was not continued (another transaction ran there). */
    public void onExitCallInvalidated() {
        invalidatedExitCalls++;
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

    public Collection<ErrorDetails> getErrorDetails() {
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

    /**
     * The prefix of the call ids of this transaction's exit calls; each call adds its sequence number.
     */
    public String getCallIdPrefix() {
        return callId;
    }

    public void setLatencyFlagged(boolean latencyFlagged) {
        this.latencyFlagged = latencyFlagged;
    }

    public boolean isFlagPropagated() {
        return flagPropagated;
    }

    public boolean isSubcategorySuppressed() {
        return subcategorySuppressed;
    }

    public boolean isAlternateFlagged() {
        return alternateFlagged;
    }

    public boolean isSingleTier() {
        return singleTier;
    }

    /**
     * What a transaction restored from a correlation spec carries over from it.
     */
    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public boolean isResolved() {
        return resolved;
    }

    /** The id of this transaction segment, unique in this agent. */
    public int getDefinitionId() {
        return id;
    }

    public void setLateCorrelating(boolean lateCorrelating) {
        this.lateCorrelating = lateCorrelating;
    }

    public void setCustomEntryPointName(String customEntryPointName) {
        this.customEntryPointName = customEntryPointName;
    }

    /** The web-service operation that the transaction's entry call serves. */
    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setAutoDiscovered(String autoDiscovered) {
        this.autoDiscovered = autoDiscovered;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public void setAsyncContinuationTemplate(String asyncContinuationTemplate) {
        this.asyncContinuationTemplate = asyncContinuationTemplate;
    }

    public boolean isLateCorrelating() {
        return lateCorrelating;
    }

    public String getCustomEntryPointName() {
        return customEntryPointName;
    }

    public String getAsyncContinuationTemplate() {
        return asyncContinuationTemplate;
    }

    /**
     * Whether an async-transaction configuration applies to this transaction.
     */
    public void setHasCorrelationConfig(boolean hasCorrelationConfig) {
        this.hasCorrelationConfig = hasCorrelationConfig;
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

    /**
     * The correlation data that the transaction arrived with, handed on in its outgoing headers.
     */
    public String getCorrelationData() {
        return correlationData;
    }

    public void setCorrelationData(String correlationData) {
        this.correlationData = correlationData;
    }

    /**
     * The tiers that the transaction passed through before this one, as the transaction that it
     * continues carried them.
     */
    public String getPath() {
        return path;
    }

    /**
     * The name of the tier that runs this transaction.
     */
    public String getComponentName() {
        return TransactionMonitorAgentService.getLocalComponentName();
    }

    /** The values that the application attached to this transaction. */
    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setExitCalls(List<ExitPointEntry> exitCalls) {
        exitPoints.clear();
        if (exitCalls != null) {
            exitPoints.addAll(exitCalls);
        }
    }

    /** Whether tasks that this transaction started go on in other threads. */
    public boolean isAsyncParent() {
        return asyncParent;
    }

    /** Whether the transaction is being tracked: while it is active. */
    public boolean isTracked() {
        return isActive();
    }

    /** Whether this is the transaction that started the asynchronous tasks of its request. */
    public boolean isAsyncRoot() {
        return isAsyncParent();
    }

    /** Whether the transaction continues a call from another application. */
    public boolean isCrossAppCall() {
        return crossAppCall;
    }

    /**
     * Whether the transaction continues one that came in with a correlation header: its snapshot
     * continues the caller's.
     */
    public boolean isContinuingRequest() {
        return continuing;
    }

    public boolean isContinuingSnapshot() {
        return continuing;
    }

    public void setContinuing(boolean continuing) {
        this.continuing = continuing;
    }

    /** Whether a slow-request session asked for a snapshot while the transaction runs. */
    public boolean isInflightSlowSession() {
        return inflightSlowSession;
    }

    public String getInflightSnapshotName() {
        return inflightSnapshotName;
    }

    /** Whether the call stack of this transaction is sampled. */
    public boolean isSampled() {
        return sampled;
    }

    /** Whether this transaction runs inside another one of the same thread. */
    public boolean isNested() {
        return nested;
    }

    /** Whether this transaction's metrics are recorded: those of its business transaction, once it has one. */
    public boolean isMetricsEnabled() {
        return getBusinessTransaction() != null;
    }

    public void setCollectCPU(boolean collectCPU) {
        this.collectCPU = collectCPU;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public String getCustomName() {
        return customName;
    }

    /** The id that the end-to-end latency of this transaction's asynchronous parts is kept under: its request's id. */
    public String getAsyncCorrelationId() {
        return getRequestGuid();
    }

    /** The start of the end-to-end latency that this transaction opens: its start time. */
    public long getLatencyCollectorName() {
        return getStartTime();
    }

    /** The label of that latency: the time this transaction was created. */
    public String getLatencyCollectorConfig() {
        return String.valueOf(getStartTime());
    }

    /** Whether hotspots are collected for this transaction. */
    public boolean isHotspotEnabled() {
        return com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSettings.enabled;
    }

    /** Whether a hotspot was asked for this transaction: it carries a hotspot tag. */
    public boolean isHotspotRequested() {
        return hasHotspotTag();
    }

    /** Whether this transaction made exit calls that go on in other threads. */
    public boolean hasAsyncExits() {
        return isAsyncParent() && getExitPoints() != null && !getExitPoints().isEmpty();
    }

    /** The rules that define the business transaction this transaction runs. */
    public com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria getTransactionDefinition() {
        return requestData == null ? null : requestData.getMatchCriteria();
    }

    public boolean hasHotspotTag() {
        return hotspotTag != null;
    }

    public String getHotspotTag() {
        return hotspotTag;
    }

    /** How many hops the call chain of this transaction has. */
    public int getLevel() {
        return exitPoints.size();
    }

    /** The values the application attached to this transaction, reported with its snapshot. */
    public Map<String, String> getBusinessData() {
        return customData;
    }

    /** Whether the statements of this transaction are recorded: while its snapshot is taken. */
    public boolean isRecording() {
        return isSnapshotting();
    }

    public boolean isClosing() {
        return closing;
    }

    /** The duration the application gave this transaction, in ms, to report it by. */
    public String getExpectedTimeInMillis() {
        return expectedTimeInMillis;
    }

    public String getCategory() {
        return category;
    }

    public boolean isEnabled() {
        return requestData == null || requestData.isEnabled();
    }

    /** The data items collected for this transaction, kept once collected. */
    public List<MatchPoint> getCachedMatchPoints() {
        return cachedMatchPoints;
    }

    public void setCachedMatchPoints(List<MatchPoint> cachedMatchPoints) {
        this.cachedMatchPoints = cachedMatchPoints;
    }

    public List<MatchPoint> getTransactionItems() {
        return transactionItems;
    }

    public void setTransactionItems(List<MatchPoint> transactionItems) {
        this.transactionItems = transactionItems;
    }

    /** Whether the business transaction of this transaction may still be discovered under a new name. */
    public boolean isDiscoverable() {
        return discoverable;
    }

    /** Whether the name of this transaction may no longer be changed. */
    public boolean isNameLocked() {
        return nameLocked;
    }

    /** The requests counted for the rate of this transaction's business transaction. */
    public ConfigurationChangeEvent getRateCounter() {
        return rateCounter;
    }

    public RootNodeKey getRootNodeKey() {
        return rootNodeKey;
    }

    public void setRootNodeKey(RootNodeKey rootNodeKey) {
        this.rootNodeKey = rootNodeKey;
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

    // the snapshot service's view of the transaction

    private final Map<String, String> transactionProperties = new LinkedHashMap<String, String>();
    private final List<Throwable> exceptions = new ArrayList<Throwable>();
    private ExitCallTracker exitCallTracker;
    private InvocationDetails invocationDetails;
    private Object snapshotData;
    private String resolvedBTName;
    private boolean hotspotTrackingForced;
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.CookieMapWrapper cookies;

    public boolean isSnapshotRequested() {
        return takeSnapshot;
    }

    public void setResolvedBTName(String resolvedBTName) {
        this.resolvedBTName = resolvedBTName;
    }

    /** Keeps the cookies of the request that started this transaction. */
    public void addCookies(com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.CookieMapWrapper cookies) {
        this.cookies = cookies;
    }

    public Map<String, String> getTransactionProperties() {
        return transactionProperties;
    }

    public List<Throwable> getExceptions() {
        return exceptions;
    }

    /** The end of a call gathered while this transaction is snapshotted: what it threw joins the exceptions. */
    public void recordEnd(Object invoked, String className, String methodName, Object[] paramValues, Throwable thrown,
                          Object returnValue, int methodId) {
        if (thrown != null) {
            exceptions.add(thrown);
        }
    }

    public InvocationDetails getInvocationDetails() {
        return invocationDetails;
    }

    public synchronized ExitCallTracker getExitCallTracker() {
        if (exitCallTracker == null) {
            exitCallTracker = new ExitCallTracker();
        }
        return exitCallTracker;
    }

    public Object getSnapshotData() {
        return snapshotData;
    }

    /** The exit call that runs now, if any. */
    public ExitCall getInProgressCall() {
        return getExitCall();
    }

    public boolean isHotspotTrackingForced() {
        return hotspotTrackingForced;
    }

    /** Whether a snapshot with its call graph is taken of it. */
    public boolean isFullSnapshot() {
        return getSnapshotRequest() != null && getSnapshotRequest().isCallGraphEnabled();
    }

    public TransactionDetails getTransactionDetails() {
        return new TransactionDetails(isSnapshotActive(), diagSessionActive);
    }

    /** Loops are reported while a snapshot is taken of the transaction. */
    public boolean isLoopDetectionEnabled() {
        return getSnapshotRequest() != null;
    }

    /** What the loops of the transaction are recorded in: its snapshot. */
    public SnapshotRequest getLoopTracker() {
        return getSnapshotRequest();
    }

    /** A snapshot of this transaction for that policy, under that name (its own name when null). */
    public SnapshotRequest createSnapshotRequest(String policy, String name, SnapshotManager3 manager) {
        return new SnapshotRequest(this, name == null ? getName() : name, policy, manager);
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

    /** The correlation header that the transaction arrived with, as discovery reads it. */
    public String getCorrelationHeader() {
        return correlationHeader;
    }

    /** The call chain of the caller that this transaction continues, when it arrived as one. */
    public CallChain getCallChain() {
        return callChain;
    }

    public void setCallChain(CallChain callChain) {
        this.callChain = callChain;
    }

    /** Binds the transaction to the business transaction that discovery found for it. */
    public void setBusinessTransaction(TransactionContext businessTransaction) {
        this.requestData = businessTransaction;
    }

    /** The request data that the caller handed on in its correlation header. */
    public void setRequestData(String callerRequestData) {
        this.callerRequestData = callerRequestData;
    }

    public void setSnapshotsEnabled(boolean snapshotsEnabled) {
        setSnapshotEnabled(snapshotsEnabled);
    }

    public CrossAppBreadCrumb getCrossAppCorrelation() {
        return crossAppCorrelation;
    }

    public void setCrossAppCorrelation(CrossAppBreadCrumb crossAppCorrelation) {
        this.crossAppCorrelation = crossAppCorrelation;
    }

    /** The caller asked for this transaction to be tracked whatever the sampling says. */
    public void setForced(boolean forced) {
        this.forced = forced;
    }

    /** The caller demarcated the call itself (the public API's explicit correlation). */
    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
    }

    public void setTimeoutEnabled(boolean timeoutEnabled) {
        this.timeoutEnabled = timeoutEnabled;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    /** The whole correlation header that the transaction was started from. */
    public void setRawHeader(String rawHeader) {
        this.rawHeader = rawHeader;
    }

    public void setSendHttpPayload(boolean sendHttpPayload) {
        this.sendHttpPayload = sendHttpPayload;
    }

    public void setTrackingMode(boolean trackingMode) {
        this.trackingMode = trackingMode;
    }

    public void setRequestDetails(Object requestDetails) {
        this.requestDetails = requestDetails;
    }

    private String correlationOrigin;
    private String correlationPath;
    private String interceptorName;
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor entryInterceptor;
    private TransactionContext4 savedContext;
    private Object snapshotTrigger;

    public void setCorrelationId(String correlationId) {
        setCorrelationHeader(correlationId);
    }

    public void setCorrelationOrigin(String correlationOrigin) {
        this.correlationOrigin = correlationOrigin;
    }

    public void setCorrelationPath(String correlationPath) {
        this.correlationPath = correlationPath;
    }

    /** Where the transaction entered: the interceptor that started it. */
    public TransactionContext4 getEntryInfo() {
        return this;
    }

    public void setInterceptorName(String interceptorName) {
        this.interceptorName = interceptorName;
    }

    /** The exit calls of this transaction: the entry-point interceptor that runs them, and their count at the end. */
    public TransactionContext4 getExitCallRegistry() {
        return this;
    }

    public void registerInterceptor(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor interceptor) {
        this.entryInterceptor = interceptor;
    }

    /** The number of exit calls that the transaction made, once it ends. */
    public int complete(TransactionContext4 transaction, TransactionContext3 requestContext) {
        return transaction.getExitCallCount();
    }

    /** The transaction that ran on the thread before this one; none unless one was saved. */
    public TransactionContext4 getSavedContext() {
        return savedContext;
    }

    /** The snapshot capture of this transaction: what triggered it. */
    public TransactionContext4 getSnapshotController() {
        return this;
    }

    /** The call graph that this transaction's snapshot captures. */
    public com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph getCallGraph() {
        return getSnapshot() == null ? null : getSnapshot().getCallGraph();
    }

    /** How much this transaction's snapshot captures: whether it takes a call graph. */
    public Object getCaptureLevel() {
        return getSnapshot() == null ? null : Boolean.valueOf(getSnapshot().isCallGraphEnabled());
    }

    public void setTrigger(Object snapshotTrigger) {
        this.snapshotTrigger = snapshotTrigger;
    }

    public String toString() {
        return describe();
    }

    private volatile boolean suppressed;

    /** Whether the snapshot of this transaction leaves its exit calls out. */
    public boolean isSuppressed() {
        return suppressed;
    }

    public boolean isIgnored() {
        return isSuppressed();
    }

    /** Whether this transaction's snapshot takes a call graph, for which its calls are timed. */
    public boolean isDetailed() {
        return isFullSnapshot();
    }

    public com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph getProfile() {
        return getCallGraph();
    }

    public boolean isProfileComplete() {
        return isCompleted();
    }

    private final List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AsyncExitEntry> asyncExits =
            new ArrayList<com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AsyncExitEntry>();

    /** The asynchronous exit calls that this transaction started, each by the object it goes on with. */
    public List<com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AsyncExitEntry> getAsyncExits() {
        return asyncExits;
    }

    private final java.util.List<Object[]> infoPointData = new java.util.ArrayList<Object[]>();

    /** Records a call of an information point in this transaction: the point's data and the call's time. */
    public void addInfoPointData(String data, int elapsed) {
        infoPointData.add(new Object[] {data, elapsed});
    }

    private volatile long requestNumber;

    /** The id under which the agent that reported this transaction asked about it. */
    public void setRequestId(long requestNumber) {
        this.requestNumber = requestNumber;
    }

    /** Takes the id that the agent that ran this transaction gave it, for its snapshot. */
    public void setRequestGuid(String requestGuid) {
        this.requestGuid = requestGuid;
    }

    private volatile boolean inNamingCall;

    /** Marks the calls that the transaction makes to name itself. */
    public void setInNamingCall(boolean inNamingCall) {
        this.inNamingCall = inNamingCall;
    }
}
