/*
 * Carries one snapshot from its decision to its hand-off. Each constructor builds the request
 * around either a TransactionContext2 or a TransactionContext4, and the id getters read whichever
 * one was given. startCapture optionally sets up call-stack sampling, while exit calls,
 * properties, log messages and timing collect as the transaction runs. Two events must both happen
 * before report hands the snapshot to its SnapshotManager3: submit marks it finished, and, when a
 * call graph is sampled, completeCallGraph supplies the graph. report sends it once, whichever
 * event comes last, and discard keeps it from ever being sent.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackRecord;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackState;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdEvaluation;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionSnapshotBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.spi.ConfigSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request to take a snapshot of one business transaction: its ids, the policy that asked for
 * it, its timing, the exit calls and call graph collected for it, and the properties and data
 * that go with it to the controller.
 */
public class SnapshotRequest {

    /**
     * Each constructor sets one of context and transaction and leaves the other null;
     * getRequestGuid, getBusinessTransactionId and getRequestType read context when it is set and
     * transaction otherwise.
     */
    private final TransactionContext2 context;
    private final TransactionContext4 transaction;
    private final String transactionName;
    private final String policy;
    private final SnapshotManager3 manager;
    private final SnapshotOptions options;
    private final String eumId;
    private final String tenantId;
    private String tenantName;
    private String tag;
    private SnapshotPolic2 strategy;
    private boolean firstInTransaction;
    private boolean hasCustomName;
    private String customName;
    private long startTime;
    private long endTime;
    /**
     * -1 means not set, and getTimeTakenInMillis then falls back to endTime minus startTime.
     */
    private long totalTime = -1;
    private long stallTime;
    private boolean stalled;
    /**
     * Set by submit and by discard; once true, startCapture and addExitCall refuse.
     */
    private boolean finished;
    private boolean discarded;
    private boolean suspended;
    private boolean incomplete;
    private boolean callGraphEnabled;
    /**
     * Set only by completeCallGraph; report waits for it while callGraphEnabled is true.
     */
    private boolean callGraphDone;
    /**
     * Guards report so the manager receives the snapshot at most once.
     */
    private boolean reported;
    private boolean delayedDeepDive;
    /**
     * Counts calls passed to incrementExitCallCount, which addExitCall does not do on its own;
     * recordExitCall and acceptExitCall do.
     */
    private int exitCallCount;
    private int skippedExitCalls;
    private boolean exitCallsTruncated;
    private ExitCallTracker exitCallTracker;
    private HotspotTracker hotspotTracker;
    private CallStackState callStackState;
    private CallStackSampler2 stackSampler;
    private CallGraph callGraph;
    private Object snapshotData;
    private SnapshotRecord snapshotRecord;
    /**
     * Replaced whole by bind and setCallChain; getCallChain returns the live list, not a copy.
     */
    private List<ExitPointEntry> callChain = new ArrayList<ExitPointEntry>();
    private boolean active;
    private ExitCall currentExitCall;
    /**
     * Numbers the exit calls from 1 upward in the order addExitCall accepts them.
     */
    private int exitSequence;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final List<NameValuePair> logMessages = new ArrayList<NameValuePair>();
    private final SnapshotExitCallSummary exitCallStats = new SnapshotExitCallSummary();
    /**
     * -1 means not set by requestSnapshot, and getEndToEndLatency then derives a value.
     */
    private long endToEndLatency = -1L;
    private String endToEndUserExperience;

    public SnapshotRequest(TransactionContext2 context, String transactionName, String policy, SnapshotManager3 manager,
                           SnapshotOptions options, String eumId, String tenantId) {
        this.context = context;
        this.transaction = null;
        this.transactionName = transactionName;
        this.policy = policy;
        this.manager = manager;
        this.options = options;
        this.eumId = eumId;
        this.tenantId = tenantId;
    }

    /** A snapshot of a running business transaction, that the snapshot service took for that policy. */
    public SnapshotRequest(TransactionContext4 transaction, String transactionName, String policy, SnapshotManager3 manager) {
        this.context = null;
        this.transaction = transaction;
        this.transactionName = transactionName;
        this.policy = policy;
        this.manager = manager;
        this.options = null;
        this.eumId = null;
        this.tenantId = null;
    }

    // ids

    public String getTransactionName() {
        return transactionName;
    }

    public String getName() {
        return getTransactionName();
    }

    public String getRequestGuid() {
        return context != null ? context.getId() : transaction.getRequestGUID();
    }

    public String getGuid() {
        return getRequestGuid();
    }

    public String getRequestId() {
        return getRequestGuid();
    }

    public long getBusinessTransactionId() {
        // getKey and getRequestKey both return this same id.
        return context != null ? context.getSequence() : transaction.getBTContext().getId();
    }

    public long getKey() {
        return getBusinessTransactionId();
    }

    public long getRequestKey() {
        return getKey();
    }

    public String getRequestType() {
        return context != null ? context.getEntryPointName() : String.valueOf(transaction.getEntryPointType());
    }

    public TransactionContext2 getTransaction() {
        // Returns null for a request built from a TransactionContext4.
        return context;
    }

    public SnapshotManager3 getOwner() {
        return manager;
    }

    public String getEumId() {
        return eumId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    // policy

    public String getPolicy() {
        return policy;
    }

    public String getDeepDivePolicy() {
        return getPolicy();
    }

    public String getTriggerValue() {
        return tag;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** The id of the diagnostic session that took the snapshot: its tag, when a session's tracker took it. */
    public String getDiagnosticSessionGUID() {
        // Non-null only when a strategy was set, and even then it returns the tag, which may
        // itself be null.
        return strategy != null ? tag : null;
    }

    public SnapshotPolic2 getStrategy() {
        return strategy;
    }

    public void setStrategy(SnapshotPolic2 strategy) {
        this.strategy = strategy;
    }

    public SnapshotOptions getOptions() {
        return options;
    }

    public void setFirstInTransaction(boolean firstInTransaction) {
        this.firstInTransaction = firstInTransaction;
    }

    public boolean isFirstInTransaction() {
        return firstInTransaction;
    }

    public void setHasCustomName(boolean hasCustomName) {
        this.hasCustomName = hasCustomName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getCustomName() {
        // Setting a name without setHasCustomName(true) still yields null here.
        return hasCustomName ? customName : null;
    }

    // timing

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getRequestTime() {
        return getStartTime();
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setTimeSpent(long timeSpent) {
        setTotalTime(timeSpent);
    }

    public void setDuration(long duration) {
        setTotalTime(duration);
    }

    public int getTimeTakenInMillis() {
        // An explicit total wins. Otherwise the time is end minus start, floored at 0: start 1000
        // and end 1250 give 250, and an end before the start gives 0. The cast to int truncates
        // values beyond the int range.
        return (int) (totalTime >= 0 ? totalTime : Math.max(0L, endTime - startTime));
    }

    public void setStalled(boolean stalled) {
        this.stalled = stalled;
    }

    public void setStallTime(long stallTime) {
        this.stallTime = stallTime;
    }

    public boolean isDelayedDeepDive() {
        // A stalled snapshot counts as delayed even without the flag.
        return delayedDeepDive || stalled;
    }

    public int getDelayedDeepDiveOffset() {
        // Measured from the start, floored at 0, and 0 when not stalled; for example, start 1000
        // and stall 1400 give 400.
        return stalled ? (int) Math.max(0L, stallTime - startTime) : 0;
    }

    // capture

    /**
     * Starts sampling the call stacks of the transaction's thread on the call-graph scheduler: a sampler takes the
     * stacks, and the graph builder of a second sampler turns them into the snapshot's call graph.
     */
    public boolean startCapture(TransactionContext4 txContext, RootNodeKey rootKey, ConfigSource callGraphSettings,
                                ConfigSource callGraphLimits, CallStackState callStackState, CallStackFilter callStackSettings,
                                boolean alternate) {
        // A submitted or discarded snapshot cannot start sampling again.
        if (finished || discarded) {
            return false;
        }
        this.callStackState = callStackState;
        // Without call-stack state no sampler starts and report will not wait for a graph, yet the
        // method still returns true.
        this.callGraphEnabled = callStackState != null;
        // Keeps a start time already set through setStartTime or bind.
        if (startTime == 0L) {
            startTime = txContext.getStartTime();
        }
        if (callGraphEnabled) {
            // Captures the thread's current stack at once, so the graph begins from where the
            // transaction is now.
            CallStackRecord first = new CallStackRecord(Clock.now(), ThreadUtils.captureStackTrace(txContext.getThread()));
            CallStackSampler graph = new CallStackSampler(txContext, rootKey, first, this, SnapshotManager2.maxSize,
                    Snapshot.CpuTimeCapture.NONE, callGraphSettings, callStackSettings);
            // The graph's depth comes from the call-stack filter.
            graph.startSampling(callStackSettings.getDepth(false), null);
            // The second sampler drives sampling and hands its stacks to the graph sampler built
            // above.
            stackSampler = new CallStackSampler2(txContext, callGraphSettings, callStackSettings, callStackState, graph,
                    SnapshotManager2.samplingRate, false, Snapshot.CpuTimeCapture.NONE, true, false, 0L);
            stackSampler.populate(this);
        }
        return true;
    }

    public boolean startCaptureForRequest(TransactionContext4 txContext, RootNodeKey rootKey, ConfigSource callGraphSettings,
                                          ConfigSource callGraphLimits, CallStackState callStackState,
                                          CallStackFilter callStackSettings, HttpRequestData request,
                                          Map<String, String[]> requestParameters, boolean alternate) {
        // Each parameter's values are joined with commas into one property, so {"id": ["1", "2"]}
        // becomes "1,2". The properties are stored even when startCapture then refuses.
        if (requestParameters != null) {
            for (Map.Entry<String, String[]> parameter : requestParameters.entrySet()) {
                properties.put(parameter.getKey(), String.join(",", parameter.getValue()));
            }
        }
        return startCapture(txContext, rootKey, callGraphSettings, callGraphLimits, callStackState, callStackSettings,
                alternate);
    }

    /** What checks that a finished call graph still belongs to this snapshot: the snapshot itself. */
    public SnapshotRequest getValidator() {
        return this;
    }

    /** Whether the snapshot is still the one of that request and start time, and was not discarded. */
    public boolean validate(String requestId, long requestTime) {
        // False after discard or for a null id; otherwise both the id and the start time must
        // match exactly.
        return !discarded && requestId != null && requestId.equals(getRequestId()) && requestTime == getRequestTime();
    }

    public boolean isCallGraphEnabled() {
        return callGraphEnabled;
    }

    public boolean hasTrackedElements() {
        // Needs both the call-stack state from startCapture and a hotspot tracker.
        return callStackState != null && hotspotTracker != null;
    }

    public void setHotspotTracker(HotspotTracker hotspotTracker) {
        this.hotspotTracker = hotspotTracker;
    }

    public HotspotTracker getHotspotTracker() {
        return hotspotTracker;
    }

    public void setSnapshotData(Object snapshotData) {
        this.snapshotData = snapshotData;
    }

    public Object getSnapshotData() {
        return snapshotData;
    }

    public CallGraph getCallGraph() {
        return callGraph;
    }

    public void setCallGraph(CallGraph callGraph) {
        this.callGraph = callGraph;
    }

    /** The graph builder finished the call graph: the snapshot is sent once it is also submitted. */
    public void completeCallGraph(CallGraph callGraph) {
        // If submit has not happened yet, report returns early and the later submit sends the
        // snapshot.
        setCallGraph(callGraph);
        callGraphDone = true;
        report();
    }

    public void submitCallGraph(String uriTag, int elementCount, long durationNs, CallGraph callGraph, boolean complete) {
        // Marks the graph incomplete before completing, so report sees the final flag.
        setIncomplete(!complete);
        completeCallGraph(callGraph);
    }

    public void setIncomplete(boolean incomplete) {
        this.incomplete = incomplete;
    }

    public boolean isIncomplete() {
        return incomplete;
    }

    public void suspend() {
        // While suspended, addExitCall refuses new exit calls.
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isFinished() {
        return finished;
    }

    /** The transaction ended: the sampling takes its last stack and the graph builder finishes the call graph. */
    public void complete() {
        // Clearing the field before finishing means a second complete or a later discard finds no
        // sampler and does nothing to it.
        CallStackSampler2 sampling = stackSampler;
        stackSampler = null;
        if (sampling != null) {
            sampling.finish(this);
        }
    }

    /** The transaction's snapshot was submitted: it is sent once its call graph, if it samples one, is finished. */
    public void submit() {
        // Finished is set first, so report can send at once when no graph is awaited or the graph
        // is already done.
        finished = true;
        report();
    }

    /**
     * Hands the snapshot to the engine that took it, once, when it is submitted and its call graph is done; a
     * snapshot with a call graph gets the record of its transaction first.
     */
    private synchronized void report() {
        // For example, with a call graph enabled and submit coming first, this returns because the
        // graph is not done, and the later completeCallGraph call sends the snapshot. With no
        // manager the snapshot is never sent.
        if (reported || !finished || discarded || (callGraphEnabled && !callGraphDone) || manager == null) {
            return;
        }
        // Set before the hand-off so any later call returns early.
        reported = true;
        // Builds a record only when a graph exists, the request came from a TransactionContext4
        // and no record was set.
        if (snapshotRecord == null && callGraph != null && transaction != null) {
            snapshotRecord = TransactionSnapshotBuilder.buildSnapshotContext(transaction, transaction.getBusinessTransaction());
        }
        manager.reportSnapshot(this);
    }

    public void discard() {
        discarded = true;
        // Marking it finished as well makes startCapture and addExitCall refuse from now on.
        finished = true;
        CallStackSampler2 sampling = stackSampler;
        stackSampler = null;
        if (sampling != null) {
            // The sampler is disabled rather than finished, so no graph is completed for a
            // discarded snapshot.
            sampling.disable();
        }
    }

    public void abort() {
        discard();
    }

    public boolean isDiscarded() {
        return discarded;
    }

    // exit calls

    public void setExitCallTracker(ExitCallTracker exitCallTracker) {
        this.exitCallTracker = exitCallTracker;
    }

    public void registerExitCalls(ExitCallTracker exitCallTracker) {
        setExitCallTracker(exitCallTracker);
    }

    public synchronized boolean addExitCall(SnapshotExitCall snapshotExitCall, ExitCall exitCall) {
        // Returns false so the caller knows the call was not kept.
        if (suspended || finished) {
            return false;
        }
        // May be null when the overload without an ExitCall is used.
        currentExitCall = exitCall;
        // Pre-increment numbers the first accepted call "1".
        snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(++exitSequence));
        exitCallStats.add(snapshotExitCall);
        // A local copy, because complete and discard can clear the field from another thread
        // between the check and the use.
        CallStackSampler2 sampling = stackSampler;
        if (sampling != null) {
            sampling.captureExitCall(snapshotExitCall);
        }
        return true;
    }

    public boolean addExitCall(SnapshotExitCall snapshotExitCall) {
        return addExitCall(snapshotExitCall, null);
    }

    public boolean recordExitCall(SnapshotExitCall snapshotExitCall) {
        // Counts the call only when it was accepted.
        if (!addExitCall(snapshotExitCall, null)) {
            return false;
        }
        incrementExitCallCount();
        return true;
    }

    public void clearExitCall() {
        currentExitCall = null;
    }

    public int getExitCallCount() {
        return exitCallCount;
    }

    public void incrementExitCallCount() {
        exitCallCount++;
    }

    public void acceptExitCall() {
        incrementExitCallCount();
    }

    public void skipExitCall() {
        // One skip is enough to mark the exit calls as truncated.
        skippedExitCalls++;
        exitCallsTruncated = true;
    }

    public boolean isExitCallsTruncated() {
        // True when a call was skipped here or the summary's limit flag is set.
        return exitCallsTruncated || exitCallStats.isLimitReached();
    }

    public SnapshotExitCallSummary getExitCallStats() {
        return exitCallStats;
    }

    public SnapshotExitCallSummary getExitCallSummary() {
        return getExitCallStats();
    }

    /**
     * "0" before any exit call was accepted.
     */
    public String getSnapshotExitSequence() {
        return String.valueOf(exitSequence);
    }

    // properties and data

    public SnapshotRecord getSnapshotRecord() {
        return snapshotRecord;
    }

    public void setSnapshotRecord(SnapshotRecord snapshotRecord) {
        this.snapshotRecord = snapshotRecord;
    }

    public List<ExitPointEntry> getCallChain() {
        return callChain;
    }

    public void setCallChain(List<ExitPointEntry> callChain) {
        this.callChain = callChain;
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    public void addData(String name, String value) {
        addProperty(name, value);
    }

    /** A group of name/value data (request parameters, headers, cookies...) as one property. */
    public void addData(String name, Map<String, String> values) {
        // The group is stored as its toString text, and a null map as "null".
        addProperty(name, String.valueOf(values));
    }

    public void addAttribute(String name, String value) {
        addProperty(name, value);
    }

    public Map<String, String> getTransactionProperties() {
        return properties;
    }

    /** Counts a loop call of that method in the snapshot's properties. */
    public synchronized void recordLoopCall(String className, String methodName) {
        // The counter is stored as decimal text under "class.method": an absent key becomes "1",
        // and "4" becomes "5".
        String key = className + '.' + methodName;
        String count = properties.get(key);
        properties.put(key, String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
    }

    public void addLogMessage(String name, String message) {
        logMessages.add(new NameValuePair(name, message));
    }

    public int getLogMessageCount() {
        return logMessages.size();
    }

    public NameValuePair[] getLogMessages() {
        return logMessages.toArray(new NameValuePair[logMessages.size()]);
    }

    public long getEndToEndLatency() {
        if (endToEndLatency >= 0) {
            return endToEndLatency;
        }
        // Without a set value, the time taken stands in when the context reports nested latency;
        // otherwise the result is -1.
        return context != null && context.hasNestedLatency() ? getTimeTakenInMillis() : -1L;
    }

    public String getEndToEndUserExperience() {
        if (endToEndUserExperience != null) {
            return endToEndUserExperience;
        }
        // Without a set value, the context's user experience is used, or null when there is none.
        return context == null || context.getUserExperience() == null ? null : context.getUserExperience().name();
    }

    /** The end-to-end latency of the transaction, and what its thresholds make of it, for the snapshot to report. */
    public void requestSnapshot(int latency, ThresholdEvaluation evaluation, TransactionContext4 transaction) {
        this.endToEndLatency = latency;
        RequestUserExperience experience = evaluation == null ? null
                : ThresholdEvaluation.toRequestUserExperience(evaluation.getResult());
        // A null evaluation or result leaves any earlier user experience in place.
        if (experience != null) {
            this.endToEndUserExperience = experience.name();
        }
    }

    /** Takes the start time and the exit points of the transaction that the snapshot ends with. */
    public void bind(TransactionContext4 transaction) {
        this.startTime = transaction.getStartTime();
        // A new list copies the exit points, so later changes to the transaction's list do not
        // show here.
        this.callChain = new ArrayList<ExitPointEntry>(transaction.getExitPoints());
    }

    /** Starts the snapshot's exit calls afresh: no exit call is running. */
    public void initExitCalls() {
        clearExitCall();
    }

    public String toString() {
        // Gives, for example, "Checkout[policy,guid]" from the transaction name, the policy and
        // the request GUID.
        return transactionName + '[' + policy + ',' + getRequestGuid() + ']';
    }
}
