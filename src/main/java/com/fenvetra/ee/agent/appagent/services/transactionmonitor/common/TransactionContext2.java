/*
 * Holds the per-request state of one monitored transaction: its entry point, correlation id,
 * snapshot request, error details, socket I/O totals and cached metrics. The constructors bind it
 * to an entry point and a TransactionMonitor, register it with AgentContext, record the start time
 * and copy the tenant id from the thread's current context. Activity tracking follows the started
 * and active flags through updateActiveState, which pairs ActivityMonitor.enter with
 * ActivityMonitor.exit. Socket callbacks and metric recording add to fields and maps that
 * flushMetrics later pushes out, while equals and hashCode rely only on an id drawn when the
 * object is built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager3;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotOptions;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractCachedInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EndToEndLatencyCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallStats;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumSinkImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricAggregatorSet;
import com.fenvetra.ee.agent.util.ActivityMonitor;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.agent.util.AgentContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CallStackSampling;
import com.fenvetra.ee.agent.util.IdGenerator;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.TimeAccumulator;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionDtoChecks;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declared final, so the getClass comparison in equals only ever sees this exact class.
 */
public final class TransactionContext2
        extends com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4
        implements TransactionState, CallStackSampling {
    private static final Logger log;
    /**
     * Shared source for idHash; every instance draws one value from it while its fields
     * initialise.
     */
    private static IdGenerator idSource;
    private final TransactionContext entryPoint;
    private TransactionContext parentEntryPoint;
    private TransactionCompletionHandler snapshotInfo;
    /**
     * Starts as an empty list; hasPendingEntry and isSentFlag look only at its last element.
     */
    private List<ExitPointEntry> pendingEntries = CollectionUtil.newList();
    private boolean marked;
    private boolean flagged;
    private RequestUserExperience userExperience;
    private boolean local;
    private String correlationId;
    private boolean dirty;
    /**
     * Starts true, so a context becomes monitored as soon as it is started unless setActive(false)
     * is called first.
     */
    private volatile boolean active = true;
    private volatile boolean disabled = false;
    private String rootName;
    private String parentId;
    private ThresholdEvaluation evaluation;
    private TransactionDiscoveryConfig configMatch;
    private String correlationTag;
    private final long startTime;
    private String correlationHeader;
    private boolean sampled;
    private boolean collectingFlag = false;
    private String traceLabel;
    private TransactionContext4 context4;
    private boolean collectDetails;
    private boolean exitCallsCaptured;
    private String callStackKey;
    private boolean reportSent = false;
    /**
     * Identity key used by equals and hashCode instead of any field that can change later.
     */
    private final int idHash = TransactionContext2.idSource.nextId();
    private boolean errorFlag;
    private TransactionContext4 context4Alt = null;
    private int exitCallCount;
    /**
     * Together with active, decides whether the context is inside an ActivityMonitor enter/exit
     * pair; volatile so other threads see the current value.
     */
    private volatile boolean started;
    /**
     * True exactly while ActivityMonitor.enter has been called for this context without a matching
     * exit.
     */
    private volatile boolean monitoring;
    private volatile boolean agentEnabled;
    private SnapshotRequest snapshotRequest;
    private TransactionInfo transactionInfo;
    private long sequence;
    private RootNodeKey rootNodeKey;
    /**
     * Obtained once at class load and may be null, which is why the constructor checks it before
     * tracking.
     */
    private static SequenceTracker sequenceTracker;
    private boolean recordingFlag;
    private boolean recordingFlag2;
    private String customName;
    private volatile EumSinkImpl eumDb;
    private TimeAccumulator timeAccumulator;
    /**
     * The exit* totals count socket traffic seen while an exit call was current; the untracked*
     * totals below count traffic seen with no current exit call, and, when AgentFlags.controlFlag
     * is set, traffic with one as well.
     */
    private long exitBytesRead;
    private long exitBytesWritten;
    private long exitReadTime;
    private long exitWriteTime;
    private int exitReadCount;
    private int exitWriteCount;
    private long untrackedBytesRead;
    private long untrackedBytesWritten;
    private long untrackedReadTime;
    private long untrackedWriteTime;
    private int untrackedReadCount;
    private int untrackedWriteCount;
    /**
     * Public nesting depths changed only by the startOf/endOf socket methods; nothing here stops
     * them going below zero.
     */
    public int socketReadDepth;
    public int socketWriteDepth;
    private boolean enabled = true;
    private boolean pendingFlag;
    private String applicationName;
    private String nodeName;
    /**
     * Holds one cached aggregate per aggregator set, so repeated view metrics for the same set add
     * to one entry until flushed.
     */
    private final Map<MetricAggregatorSet, AbstractCachedInfo> viewMetrics = new HashMap<>();
    /**
     * Created on first use by getIdMetric; flushMetrics skips it while it is still null.
     */
    private HashMap<Long, ExitCallStats> idMetrics;
    private boolean reportFlag;
    private boolean sentFlag;
    /**
     * Captured only when call stacks are enabled at construction; describeState prints it when
     * present.
     */
    private StackTraceElement[] stackTrace;
    private String tenantId;
    private volatile TransactionMonitor services;
    private ConfigurationChangeEvent counter;
    /**
     * Text pieces chosen by index in log lines, toString and describeState; each is built once at
     * class load by passing a literal through toXorChars and then xorDecode.
     */
    private static final String[] messages = {xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))};

    static {
        // The logger name goes through the same two helpers as the messages entries.
        log = Logger.getLogger(xorDecode(toXorChars("")));
        idSource = new IdGenerator();
        // The tracker comes from the global transaction monitor when the class loads, not from the
        // monitor handed to a constructor.
        sequenceTracker = TransactionMonitorAgentService.getTransactionMonitor().createTracker();
    }

    /**
     * Uses the calling thread and the global transaction monitor.
     */
    public TransactionContext2(TransactionContext entryPoint) {
        this(entryPoint, ThreadUtils.getCurrentThread(), TransactionMonitorAgentService.getTransactionMonitor());
    }

    public TransactionContext2(TransactionContext entryPoint, TransactionMonitor services) {
        this(entryPoint, ThreadUtils.getCurrentThread(), services);
    }

    public TransactionContext2(TransactionContext entryPoint, Thread thread) {
        this(entryPoint, thread, TransactionMonitorAgentService.getTransactionMonitor());
    }

    /**
     * Main constructor; the others fill in the thread or the monitor. The services argument is
     * dereferenced below, so it must not be null, while entryPoint may be null, in which case the
     * context is never started here.
     */
    public TransactionContext2(TransactionContext entryPoint, Thread thread, TransactionMonitor services) {
        super(entryPoint, thread);
        this.entryPoint = entryPoint;
        this.services = services;
        if (entryPoint != null) {
            // The local setting is copied from the entry point whether or not that entry point is
            // enabled.
            setLocal(entryPoint.isLocal());
            if (entryPoint.isEnabled()) {
                if (sequenceTracker != null) {
                    // The entry point's numeric id is passed to the shared tracker only for
                    // enabled entry points.
                    long requestId = this.entryPoint.getId();
                    sequenceTracker.track(requestId);
                }
                // Because active starts true, this call enters ActivityMonitor right away and sets
                // monitoring.
                setStarted(true);
            }
        }
        if (SnapshotManager2.isCallStackEnabled()) {
            this.stackTrace = ThreadUtils.captureStackTrace(Thread.currentThread());
        }
        // Registration happens before startTime is set, so it precedes the final assignment of
        // that field.
        AgentContext.getInstance().register(this);
        this.startTime = Clock.now();
        // Only the tenant id is taken from the thread's current context; if there is none,
        // tenantId stays null.
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2 requestContext = services.getThreadContext();
        if (requestContext != null) {
            this.tenantId = requestContext.getTenantId();
        }
        // Each context starts with its own counter at zero; setCounter can replace it with a
        // shared one.
        this.counter = new ConfigurationChangeEvent(0);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Can only set the flag, never clear it, and does nothing while the kernel is disabled.
     */
    public void markAgentEnabled() {
        if (AgentKernel.getInstance().isEnabled()) {
            this.agentEnabled = true;
        }
    }

    /**
     * Reports false whenever the kernel is disabled, whatever was stored earlier.
     */
    public boolean isAgentEnabledFlag() {
        if (AgentKernel.getInstance().isEnabled()) {
            return this.agentEnabled;
        }
        return false;
    }

    public TransactionContext getEntryPoint() {
        return this.entryPoint;
    }

    public String getEntryPointName() {
        if (this.entryPoint != null) {
            return this.entryPoint.getName();
        }
        return null;
    }

    /**
     * Reads the completion handler kept by the base class; the snapshotInfo field is not involved.
     */
    public TransactionCompletionHandler getSnapshotInfo() {
        return getCompletionHandler();
    }

    /**
     * Stores into the base class's completion handler, not the snapshotInfo field.
     */
    public void setSnapshotInfo(TransactionCompletionHandler snapshotInfo) {
        setCompletionHandler(snapshotInfo);
    }

    public void setPendingEntries(List<ExitPointEntry> pendingEntries) {
        this.pendingEntries = pendingEntries;
    }

    public boolean isMarked() {
        return this.marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public SnapshotRequest getSnapshotHandle() {
        return getSnapshotRequest();
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Same as the four-argument form with null options.
     */
    public SnapshotRequest startSnapshot(String name, String trigger, SnapshotManager3 manager) {
        return startSnapshot(name, trigger, manager, null);
    }

    /**
     * Builds a new request but does not store it; call setSnapshotRequest if getSnapshotRequest or
     * describeState should see it. The EUM id and tenant are copied into the request when
     * available.
     */
    public SnapshotRequest startSnapshot(String name, String trigger, SnapshotManager3 manager, SnapshotOptions options) {
        String eumId = this.eumDb != null ? this.eumDb.getId() : null;
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2 requestContext = this.services.getThreadContext();
        String tenant = null;
        String tenantName = null;
        // Tenant id and name are read only when the thread context reports a tenant; otherwise
        // both stay null.
        if (requestContext.hasTenant()) {
            tenant = requestContext.getTenantId();
            tenantName = requestContext.getTenantName();
        }
        SnapshotRequest request = new SnapshotRequest(this,
                name, trigger, manager, options, eumId, tenant);
        // The tenant name is set separately and only when one was found, since the constructor
        // takes only the id.
        if (tenantName != null) {
            request.setTenantName(tenantName);
        }
        if (log.isDebugEnabled()) {
            log.debug(messages[20] + getEntryPoint().getName() + messages[19] + getId() + messages[18] + eumId + "");
        }
        // Tells the EUM sink about the snapshot name, always passing false as the second argument.
        if (this.eumDb != null) {
            this.eumDb.recordSnapshot(name, false);
        }
        return request;
    }

    public SnapshotRequest getSnapshotRequest() {
        return this.snapshotRequest;
    }

    public void setSnapshotRequest(SnapshotRequest snapshotRequest) {
        this.snapshotRequest = snapshotRequest;
    }

    public List<ExitPointEntry> getPendingEntries() {
        return this.pendingEntries;
    }

    /**
     * Assumes a completion handler has been set; it is dereferenced without a null check.
     */
    public boolean isSnapshotInfoPresent() {
        return getSnapshotInfo().isPresent();
    }

    /**
     * Returns the joined description of the recorded entries, or null when the handler reports
     * nothing present.
     */
    public String getSnapshotInfoName() {
        if (getSnapshotInfo().isPresent()) {
            return getSnapshotInfo().getDetails().describeEntries();
        }
        return null;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isLocal() {
        return this.local;
    }

    /**
     * Adds to the handler's details without checking isPresent first; the result is whatever
     * addEntry reports.
     */
    public boolean addErrorDetails(ErrorDetails details) {
        return getSnapshotInfo().getDetails().addEntry(details);
    }

    /**
     * Returns null rather than an empty collection when the handler has nothing present.
     */
    public Collection<ErrorDetails> getErrorDetails() {
        if (getSnapshotInfo().isPresent()) {
            return getSnapshotInfo().getDetails().getAllEntries();
        }
        return null;
    }

    public String getCorrelationId() {
        return this.correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Changing active can enter or exit ActivityMonitor through updateActiveState.
     */
    public void setActive(boolean active) {
        this.active = active;
        updateActiveState();
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getRootName() {
        return this.rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    public String getParentId() {
        return this.parentId;
    }

    public boolean hasParentId() {
        return this.parentId != null;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public ThresholdEvaluation getEvaluation() {
        return this.evaluation;
    }

    public void setEvaluation(ThresholdEvaluation evaluation) {
        this.evaluation = evaluation;
    }

    public TransactionDiscoveryConfig getConfigMatch() {
        return this.configMatch;
    }

    /**
     * Logs the old toString and the new match at debug level, using a messages entry in place of a
     * null match.
     */
    public void setConfigMatch(TransactionDiscoveryConfig configMatch) {
        this.configMatch = configMatch;
        if (log.isDebugEnabled()) {
            log.debug(messages[21] + toString() + messages[23] + (configMatch != null ? configMatch.toString() : messages[22]));
        }
    }

    /**
     * Returns an id fixed on first use. With new instrumentation enabled, the key comes from a
     * TransactionInfo that is created on the first call if none was set; otherwise a generated
     * name is cached in correlationId. Later calls return the same value until setId changes it.
     */
    public String getId() {
        if (TransactionMonitorAgentService.newInstrumentationEnabled) {
            if (this.transactionInfo == null) {
                this.transactionInfo = TransactionMonitorAgentService.getDemarcatorContext().createTransactionContext(this);
            }
            return this.transactionInfo.getKey();
        }
        if (this.correlationId == null) {
            this.correlationId = TransactionMonitorAgentService.getDemarcatorContext().generateName(this, null);
        }
        return this.correlationId;
    }

    /**
     * With new instrumentation enabled, the demarcator's transaction is updated first; it stops
     * there when AgentFlags.controlFlag is false and otherwise goes on to the name path below.
     */
    public void setId(String id) {
        if (TransactionMonitorAgentService.newInstrumentationEnabled) {
            TransactionMonitorAgentService.getDemarcatorContext().updateTransaction(this.transactionInfo, id, this);
            if (!AgentFlags.controlFlag) {
                return;
            }
        }
        // An existing id is rebound to the new one in the demarcator before the field is
        // overwritten; on the first call there is nothing to rebind.
        if (this.correlationId != null) {
            TransactionMonitorAgentService.getDemarcatorContext().bindName(this.correlationId, id, this);
        }
        this.correlationId = id;
    }

    /**
     * True only when the list is non-null, non-empty and its last entry is pending. For example, a
     * list of [pending, done] gives false and [done, pending] gives true.
     */
    public boolean hasPendingEntry() {
        boolean pending = false;
        if (this.pendingEntries != null) {
            int size = this.pendingEntries.size();
            pending = this.pendingEntries.size() != 0 && this.pendingEntries.get(size - 1).isPending();
        }
        return pending;
    }

    public RequestUserExperience getUserExperience() {
        return this.userExperience;
    }

    public void setUserExperience(RequestUserExperience userExperience) {
        this.userExperience = userExperience;
    }

    public boolean hasCorrelationHeader() {
        return this.correlationHeader != null;
    }

    public void setCorrelationHeader(String correlationHeader) {
        this.correlationHeader = correlationHeader;
    }

    public String getCorrelationHeader() {
        return this.correlationHeader;
    }

    public boolean isSampled() {
        return this.sampled;
    }

    public String getCorrelationTag() {
        return this.correlationTag;
    }

    /**
     * String.valueOf turns a null tag into the text "null", so after any call this getter does not
     * return null.
     */
    public void setCorrelationTag(String tag) {
        this.correlationTag = String.valueOf(tag);
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setSampled(boolean sampled) {
        this.sampled = sampled;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isCollectingFlag() {
        return this.collectingFlag;
    }

    public void setCollectingFlag(boolean collectingFlag) {
        this.collectingFlag = collectingFlag;
    }

    public String getTraceLabel() {
        return this.traceLabel;
    }

    public void setTraceLabel(String traceLabel) {
        this.traceLabel = traceLabel;
    }

    public TransactionContext4 getContext4() {
        return this.context4;
    }

    public void setContext4(TransactionContext4 context) {
        this.context4 = context;
    }

    public boolean isCollectDetails() {
        return this.collectDetails;
    }

    public void setCollectDetails(boolean collectDetails) {
        this.collectDetails = collectDetails;
    }

    public boolean isExitCallsCaptured() {
        return this.exitCallsCaptured;
    }

    public void setExitCallsCaptured(boolean exitCallsCaptured) {
        this.exitCallsCaptured = exitCallsCaptured;
    }

    /**
     * Exposes the execution context held by the base class, which is also where match points are
     * kept.
     */
    public ExecutionContext getExecutionContext() {
        return this.executionContext;
    }

    public String getCallStackKey() {
        return this.callStackKey;
    }

    public void setCallStackKey(String callStackKey) {
        this.callStackKey = callStackKey;
    }

    public TransactionContext4 getContext4Alt() {
        return this.context4Alt;
    }

    public void setContext4Alt(TransactionContext4 context) {
        this.context4Alt = context;
    }

    public boolean isErrorFlag() {
        return this.errorFlag;
    }

    public void setErrorFlag(boolean errorFlag) {
        this.errorFlag = errorFlag;
    }

    public boolean isReportSent() {
        return this.reportSent;
    }

    public void setReportSent(boolean reportSent) {
        this.reportSent = reportSent;
    }

    /**
     * Adds the given count to the running total as is; a negative count lowers it.
     */
    public void addExitCalls(int count) {
        this.exitCallCount += count;
    }

    public int getExitCallCount() {
        return this.exitCallCount;
    }

    /**
     * Changing started can enter or exit ActivityMonitor through updateActiveState.
     */
    public void setStarted(boolean started) {
        this.started = started;
        updateActiveState();
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isMonitoring() {
        return this.monitoring;
    }

    /**
     * Keeps monitoring in step with started and active. For example, the constructor sets started
     * while active is already true, so enter is called and monitoring becomes true;
     * setActive(false) then calls exit and clears it, and setActive(true) enters again.
     */
    private void updateActiveState() {
        if (this.started && this.active && !this.monitoring) {
            ActivityMonitor.enter();
            this.monitoring = true;
            log.debug(messages[11] + Long.toString(this.entryPoint.getId()) + messages[13] + Thread.currentThread().toString());
            // When AgentFlags.controlFlag is set, control goes on to the exit check below, which
            // cannot match because started and active were both just true.
            if (!AgentFlags.controlFlag) {
                return;
            }
        }
        // Exit happens only if enter happened, so ActivityMonitor calls stay paired however often
        // the flags are toggled.
        if (this.monitoring && (!this.started || !this.active)) {
            log.debug(messages[12] + Long.toString(this.entryPoint.getId()) + messages[13] + Thread.currentThread().toString());
            ActivityMonitor.exit();
            this.monitoring = false;
        }
    }

    /**
     * Two contexts are equal only if they are of this exact class and drew the same idHash; no
     * other state is compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            TransactionContext2 other = (TransactionContext2) o;
            return this.idHash == other.idHash;
        }
        return false;
    }

    public TransactionInfo getTransactionInfo() {
        return this.transactionInfo;
    }

    public void setTransactionInfo(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    public long getSequence() {
        return this.sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    /**
     * Falls back to the default root node's name until a key is set.
     */
    public String getRootNodePrimaryName() {
        if (this.rootNodeKey != null) {
            return this.rootNodeKey.getPrimaryName();
        }
        return RootNodeKey.ROOT_NODE.getPrimaryName();
    }

    /**
     * Falls back to the default root node's secondary name until a key is set.
     */
    public String getRootNodeSecondaryName() {
        if (this.rootNodeKey != null) {
            return this.rootNodeKey.getSecondaryName();
        }
        return RootNodeKey.ROOT_NODE.getSecondaryName();
    }

    public void setRootNodeKey(RootNodeKey rootNodeKey) {
        this.rootNodeKey = rootNodeKey;
    }

    /**
     * Looks up a property on the thread's current request context; the result is true only when
     * that property exists and parses as true, ignoring case, and false when there is no context
     * or no properties.
     */
    public boolean isRequestFinished() {
        TransactionContext3 currentContext = this.services.getThreadContext().getRequestContext();
        if (currentContext != null && currentContext.getProperties() != null) {
            String value = currentContext.getProperties().getProperty(messages[17]);
            return value != null && Boolean.parseBoolean(value);
        }
        return false;
    }

    /**
     * Matches equals by using the same idHash.
     */
    @Override
    public int hashCode() {
        return this.idHash;
    }

    /**
     * Returns the parent entry point stored by setParentEntryPoint.
     */
    public TransactionContext getCorrelationEntry() {
        return this.parentEntryPoint;
    }

    public void setParentEntryPoint(TransactionContext parentEntryPoint) {
        this.parentEntryPoint = parentEntryPoint;
    }

    public void setEumDb(EumSinkImpl eumDb) {
        this.eumDb = eumDb;
    }

    public EumSinkImpl getEumDb() {
        return this.eumDb;
    }

    /**
     * Builds a bracketed summary from the messages pieces: the entry point, its id string unless
     * AgentFlags.controlFlag is set, the correlation id if any, the current exit call, each
     * boolean flag only when it is true, the call stack key if any, and the identity hash.
     */
    @Override
    public String toString() {
        boolean flag = AgentFlags.controlFlag;
        StringBuilder builder = new StringBuilder();
        String description;
        if (this.entryPoint != null) {
            description = messages[7] + this.entryPoint.getIdString();
            if (flag) {
                description = "";
            }
        } else {
            description = "";
        }
        builder.append(messages[3]).append(messages[5] + this.entryPoint).append(description);
        if (this.correlationId != null) {
            builder.append(messages[10] + this.correlationId);
        }
        if (getCurrentExitCall() != null) {
            builder.append(messages[6] + getCurrentExitCall());
            if (flag) {
                builder.append(messages[2]);
            }
        } else {
            builder.append(messages[2]);
        }
        if (this.marked) {
            builder.append(messages[4] + this.marked);
        }
        if (this.flagged) {
            builder.append(messages[8] + this.flagged);
        }
        if (this.sampled) {
            builder.append(messages[0] + this.sampled);
        }
        if (this.callStackKey != null) {
            builder.append(messages[1] + this.callStackKey);
        }
        builder.append(messages[9] + System.identityHashCode(this));
        builder.append(']');
        return builder.toString();
    }

    public boolean isRecordingFlag() {
        return this.recordingFlag;
    }

    public void setRecordingFlag(boolean recordingFlag) {
        this.recordingFlag = recordingFlag;
    }

    public boolean isRecordingFlag2() {
        return this.recordingFlag2;
    }

    public void setRecordingFlag2(boolean recordingFlag2) {
        this.recordingFlag2 = recordingFlag2;
    }

    public String getCustomName() {
        return this.customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public TimeAccumulator getTimeAccumulator() {
        return this.timeAccumulator;
    }

    /**
     * Creates the accumulator on the first call, so getTimeAccumulator returns null until time has
     * been added.
     */
    public void addTime(long time) {
        if (null == this.timeAccumulator) {
            this.timeAccumulator = new TimeAccumulator();
        }
        this.timeAccumulator.add(time);
    }

    /**
     * Does nothing unless reporting is enabled. With a current exit call, the bytes go to that
     * call and to the exit totals. For example, reading 100 bytes in 5 time units with
     * AgentFlags.controlFlag false adds 100 to exitBytesRead and 1 to exitReadCount, and leaves
     * the untracked totals unchanged.
     */
    public void socketBytesRead(long bytes, long duration) {
        if (TransactionMonitorAgentService.isReportingEnabled()) {
            ExitCall exitCall = getCurrentExitCall();
            if (exitCall != null) {
                exitCall.addBytesRead(bytes, duration);
                this.exitBytesRead += bytes;
                this.exitReadTime += duration;
                this.exitReadCount++;
                // When AgentFlags.controlFlag is set, control goes on and adds the same read to
                // the untracked totals as well.
                if (!AgentFlags.controlFlag) {
                    return;
                }
            }
            this.untrackedBytesRead += bytes;
            this.untrackedReadTime += duration;
            this.untrackedReadCount++;
        }
    }

    /**
     * Mirrors socketBytesRead for writes: the current exit call and exit totals when one exists,
     * the untracked totals otherwise.
     */
    public void socketBytesWritten(long bytes, long duration) {
        if (TransactionMonitorAgentService.isReportingEnabled()) {
            ExitCall exitCall = getCurrentExitCall();
            if (exitCall != null) {
                exitCall.addBytesWritten(bytes, duration);
                this.exitBytesWritten += bytes;
                this.exitWriteTime += duration;
                this.exitWriteCount++;
                // When AgentFlags.controlFlag is set, the same write is also added to the
                // untracked totals.
                if (!AgentFlags.controlFlag) {
                    return;
                }
            }
            this.untrackedBytesWritten += bytes;
            this.untrackedWriteTime += duration;
            this.untrackedWriteCount++;
        }
    }

    /**
     * The totals add the exit and untracked parts, so they include every read recorded by
     * socketBytesRead.
     */
    public int getTotalReadCount() {
        return this.exitReadCount + this.untrackedReadCount;
    }

    public long getTotalBytesRead() {
        return this.exitBytesRead + this.untrackedBytesRead;
    }

    public long getTotalReadTime() {
        return this.exitReadTime + this.untrackedReadTime;
    }

    public int getTotalWriteCount() {
        return this.exitWriteCount + this.untrackedWriteCount;
    }

    public long getTotalBytesWritten() {
        return this.exitBytesWritten + this.untrackedBytesWritten;
    }

    public long getTotalWriteTime() {
        return this.exitWriteTime + this.untrackedWriteTime;
    }

    /**
     * Returns the depth after the change. For example, two nested starts return 1 then 2, and the
     * first end returns 1.
     */
    public int startOfSocketRead() {
        return ++(this.socketReadDepth);
    }

    public int endOfSocketRead() {
        return --(this.socketReadDepth);
    }

    public int startOfSocketWrite() {
        return ++(this.socketWriteDepth);
    }

    public int endOfSocketWrite() {
        return --(this.socketWriteDepth);
    }

    /**
     * True once any read or write has been recorded, tracked or untracked.
     */
    public boolean hasSocketActivity() {
        return this.exitReadCount + this.untrackedReadCount + this.exitWriteCount + this.untrackedWriteCount > 0;
    }

    /**
     * Adds to one cached aggregate per aggregator set. If the stored aggregate was made for the
     * other async mode, it is flushed and replaced. For example, a sync record followed by an
     * async record for the same set flushes the sync aggregate and starts a new async one.
     */
    public void recordViewMetric(boolean async, boolean outcome, MetricAggregatorSet aggregatorSet, long value) {
        AbstractCachedInfo info = this.viewMetrics.get(aggregatorSet);
        if (info != null && info.isAsync() != async) {
            info.flush();
            info = null;
        }
        if (info == null) {
            info = new AbstractCachedInfo(aggregatorSet, async);
            this.viewMetrics.put(aggregatorSet, info);
        }
        info.record(value, outcome);
    }

    /**
     * The async argument is not used here; the value goes straight into the given stats.
     */
    public void recordIdMetric(boolean async, ExitCallStats stats, long value, boolean outcome) {
        stats.record(value, outcome);
    }

    /**
     * Returns the same stats object for the same id on every call, creating the map and the entry
     * on first use; the async argument does not affect the lookup.
     */
    public ExitCallStats getIdMetric(long id, boolean async) {
        if (this.idMetrics == null) {
            this.idMetrics = new HashMap<>();
        }
        ExitCallStats stats = this.idMetrics.get(id);
        if (stats == null) {
            stats = new ExitCallStats();
            this.idMetrics.put(id, stats);
        }
        return stats;
    }

    public boolean isAsyncCapable() {
        return true;
    }

    /**
     * Adds the active and disabled flags, the snapshot request if set and the stack trace captured
     * at construction to the toString output.
     */
    public String describeState() {
        StringBuilder builder = new StringBuilder(toString());
        builder.append(String.format(messages[15], Boolean.toString(this.active), Boolean.toString(this.disabled)));
        if (this.snapshotRequest != null) {
            builder.append(messages[14]).append(this.snapshotRequest.toString());
        }
        if (this.stackTrace != null) {
            String trace = ThreadUtils.formatStackTrace(this.stackTrace);
            builder.append(messages[16]).append(trace);
        }
        return builder.toString();
    }

    /**
     * Flushes view metrics first, then id metrics if any exist; entries stay in their maps
     * afterwards.
     */
    public void flushMetrics() {
        flushCollection(this.viewMetrics.values());
        if (this.idMetrics != null) {
            flushCollection(this.idMetrics.values());
        }
    }

    /**
     * Flushes every entry, except when AgentFlags.controlFlag is set, in which case it stops after
     * the first one.
     */
    private void flushCollection(Collection<? extends AbstractCachedInfo> collection) {
        boolean flag = AgentFlags.controlFlag;
        for (AbstractCachedInfo info : collection) {
            info.flush();
            if (flag) {
                break;
            }
        }
    }

    public boolean isPendingFlag() {
        return this.pendingFlag;
    }

    public void setPendingFlag(boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * Match points are stored in the base class's execution context, not in this class.
     */
    @Override
    public void setMatchPoints(List<MatchPoint> list) {
        this.executionContext.setMatchPoints(list);
    }

    @Override
    public List<MatchPoint> getMatchPoints() {
        return this.executionContext.getMatchPoints();
    }

    public boolean isReportFlag() {
        return this.reportFlag;
    }

    public void setReportFlag(boolean reportFlag) {
        this.reportFlag = reportFlag;
    }

    /**
     * Returns sentFlag if it is set. Otherwise, for a marked context with pending entries, the
     * last entry decides: the result is true when its resolved value is not the default according
     * to TransactionDtoChecks.
     */
    public boolean isSentFlag() {
        boolean sent = this.sentFlag;
        if (!sent && this.marked && this.pendingEntries.size() >= 1) {
            ExitPointEntry lastEntry = this.pendingEntries.get(this.pendingEntries.size() - 1);
            if (lastEntry != null && lastEntry.getValue() != null) {
                sent = !TransactionDtoChecks.isDefault(ConstantKeys.resolve(lastEntry.getValue(),
                        lastEntry.getValue()));
            }
        }
        return sent;
    }

    /**
     * True only when transaction info exists and its exit match collector reports nesting.
     */
    public boolean hasNestedLatency() {
        boolean nested = false;
        if (this.transactionInfo != null) {
            EndToEndLatencyCollector collector = this.transactionInfo.getExitMatch();
            nested = collector != null && collector.isNested();
        }
        return nested;
    }

    public void setSentFlag(boolean sentFlag) {
        this.sentFlag = sentFlag;
    }

    public String getTenantId() {
        return this.tenantId;
    }

    /**
     * Reads the current value of whichever counter is installed, which is the context's own
     * counter unless setCounter replaced it.
     */
    public int getCounterValue() {
        return this.counter.get();
    }

    public void setCounter(ConfigurationChangeEvent counter) {
        this.counter = counter;
    }

    public ConfigurationChangeEvent getCounter() {
        return this.counter;
    }

    /**
     * Turns the literal into a char array; only a one-character input is changed, by XOR with a
     * fixed constant, and longer inputs pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] = ((char) (cs[0] ^ 0x4C));
        }
        return cs;
    }

    /**
     * XORs each char in place with one of five constants picked by its index mod 5. For example,
     * index 7 gives 7 % 5 = 2 and uses the third constant, and the cycle repeats every five
     * characters.
     */
    private static String xorDecode(char[] cs) {
        int length = cs.length;
        char[] cs1 = cs;
        for (int i = 0; length > i; i++) {
            char[] cs2 = cs1;
            int i1 = i;
            char c = cs2[i1];
            int i2;
            switch (i % 5) {
                case 0:
                    i2 = 22;
                    break;
                case 1:
                    i2 = 33;
                    break;
                case 2:
                    i2 = 47;
                    break;
                case 3:
                    i2 = 65;
                    break;
                default:
                    i2 = 76;
            }
            cs2[i1] = ((char) (c ^ i2));
        }
        // Interning makes equal results share one String instance.
        return new String(cs1).intern();
    }
}
