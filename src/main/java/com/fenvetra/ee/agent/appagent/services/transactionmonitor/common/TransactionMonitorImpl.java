/*
 * Tracks monitored transactions from start to end: start calls build a TransactionContext4, bind
 * and time it through the TransactionMonitor collaborator, begin its snapshot state and store it
 * in the ContextRegistry under a session key, and end calls look it up again, finish the snapshot,
 * report errors, remove it and notify the RequestTimeoutMonitor. Keys for transactions that were
 * deliberately not tracked go into a bounded pending map, so later end or resume calls for them
 * return false quietly. A resume copies a stored transaction's state into a new context on the
 * current thread. Per-thread pools hold a suppression flag and the current snapshot exit call.
 * Messages and lookup keys come from a static string table built at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PropagationConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.DefaultCorrelationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcInterceptors;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContextHolder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.agent.util.BoundedList;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

/**
 * Starting calls must come before ending or resuming calls for the same key; an end or resume with
 * no stored session only consults the pending map and returns false.
 */
public class TransactionMonitorImpl implements TransactionMonitor2 {
    private static final Logger LOG;
    private static final PropagationConfig defaultPropagation;
    /**
     * Keys of transactions that were skipped on purpose: EMPTY infos, correlation strings with the
     * prefix at index 43, and backend entry points that could not be resolved. Any non-null value
     * marks a key, because the checks test get() or remove() against null.
     */
    private final BoundedMap<SessionKey, String> pendingTransactions;
    /**
     * Suppression flag read by isSuppressed; resumeTransaction sets it true when the key is
     * pending and false after a successful resume, and reset clears it for all threads.
     */
    private final ObjectPool<Boolean> suppressed = new BooleanObjectPool();
    /**
     * Created with this monitor as its owner; it receives onStart, onEnd, onResume and onComplete
     * events and answers the active and pending counts.
     */
    private final RequestTimeoutMonitor transactionNotifier;
    /**
     * Shared by all instances; setDetailString copies the detail into its current value,
     * endTransactionWithError removes it, and reset clears it on every thread.
     */
    private static final ObjectPool<SnapshotExitCall> currentExitCall;
    /**
     * Live sessions by key: each start path puts a context and each successful end or completion
     * removes it; findSession is also used to locate a parent by request id.
     */
    private final ContextRegistry transactionStore;
    /**
     * Collaborator that binds contexts to threads, starts timing, reports errors, captures and
     * restores thread state and holds the current transaction.
     */
    private final TransactionMonitor agentContext;
    /**
     * Decides whether a transaction's exit points exclude it from tracking and builds contexts
     * from correlation strings.
     */
    private final CorrelationHandler exitCallFilter;
    /**
     * Maps a correlation string to a numeric id; a null answer makes resumeTransaction give up.
     */
    private final CorrelationLookup correlationLookup;
    /**
     * Table of 47 strings used for log text, the two map keys the first constructor reads, the
     * tier-name test in endTransactionWithRelease and the correlation prefix in
     * continueTransaction.
     */
    private static final String[] encodedStrings;

    static {
        // The table is filled before LOG is created, and both must exist before any constructor
        // runs, because constructors read entries 6, 7, 28 and 29.
        String[] arrstring = new String[47];
        arrstring[0] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[1] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[2] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[3] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[4] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[5] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[6] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[7] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[8] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[9] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[10] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[11] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[12] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[13] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[14] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[15] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[16] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[17] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[18] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[19] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[20] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[21] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[22] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[23] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[24] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[25] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[26] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[27] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[28] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[29] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[30] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[31] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[32] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[33] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[34] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[35] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[36] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[37] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[38] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[39] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[40] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[41] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[42] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[43] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[44] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[45] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        arrstring[46] = TransactionMonitorImpl.decode(TransactionMonitorImpl.encode(""));
        encodedStrings = arrstring;
        LOG = Logger.getLogger(TransactionMonitorImpl.decode(TransactionMonitorImpl.encode("")));
        // Every begin() call in this class receives this one shared propagation setting.
        defaultPropagation = PropagationDefaults.get();
        currentExitCall = new ObjectPool<SnapshotExitCall>();
    }

    /**
     * Reads two integers from the map under the keys at indexes 28 and 29 and passes 30 and 300 to
     * StringUtils.parseInt as fallbacks, then delegates to the integer constructor.
     */
    public TransactionMonitorImpl(IConfigManager iConfigManager, Scheduler timerService, Map<String, String> map, ContextRegistry contextRegistry, TransactionMonitor transactionMonitorConfig) {
        this(iConfigManager, timerService, StringUtils.parseInt(map.get(encodedStrings[28]), 30), StringUtils.parseInt(map.get(encodedStrings[29]), 300), contextRegistry, transactionMonitorConfig);
    }

    /**
     * Builds a DefaultCorrelationHandler itself and takes the correlation lookup from the supplied
     * monitor, so that monitor must be ready to answer getCorrelationLookup at construction time.
     */
    public TransactionMonitorImpl(IConfigManager iConfigManager, Scheduler timerService, int n2, int n3, ContextRegistry contextRegistry, TransactionMonitor transactionMonitorConfig) {
        this.transactionNotifier = new RequestTimeoutMonitor(this, iConfigManager, timerService, n2, n3);
        this.pendingTransactions = new BoundedCache(4, 2000, encodedStrings[7], encodedStrings[6]);
        this.transactionStore = contextRegistry;
        this.agentContext = transactionMonitorConfig;
        this.exitCallFilter = new DefaultCorrelationHandler();
        this.correlationLookup = this.agentContext.getCorrelationLookup();
    }

    /**
     * Variant with the handler and lookup injected; the monitor is also handed to the timeout
     * monitor and the pending cache.
     */
    public TransactionMonitorImpl(IConfigManager iConfigManager, Scheduler timerService, int n2, int n3, TransactionMonitor transactionAgentContext, ContextRegistry contextRegistry, CorrelationHandler correlationHandler, CorrelationLookup correlationLookup) {
        this.transactionNotifier = new RequestTimeoutMonitor(this, iConfigManager, timerService, n2, n3, transactionAgentContext);
        this.pendingTransactions = new BoundedCache(4, 2000, encodedStrings[7], encodedStrings[6], transactionAgentContext);
        this.transactionStore = contextRegistry;
        this.agentContext = transactionAgentContext;
        this.exitCallFilter = correlationHandler;
        this.correlationLookup = correlationLookup;
    }

    /**
     * Renaming is delegated entirely to the timeout monitor; the stored session is untouched.
     */
    public void addTransactionDetail(String string2, String string3) {
        this.transactionNotifier.renameRequest(string2, string3);
    }

    /**
     * Captures the thread state before ending, so endTransactionWithRelease can restore it for
     * synchronous transactions.
     */
    public boolean endTransaction(SessionKey sessionKey, boolean bl) {
        return this.endTransactionWithRelease(sessionKey, bl, this.agentContext.captureThreadState());
    }

    /**
     * Returns false only when no session is stored for the key; an already inactive session still
     * yields true. The context lock serializes this with completeTransaction and other end calls,
     * so the active check and the finishing steps run once per context.
     */
    public boolean endTransactionWithRelease(SessionKey sessionKey, boolean bl, TransactionContext2 transactionContext2) {
        boolean bl2;
        TransactionContext4 transactionContext4 = this.transactionStore.getSession(sessionKey);
        if (transactionContext4 == null) {
            // With no live session, JDBC and RMI state is cleared anyway so nothing left on the
            // thread leaks into the next request; a pending key is removed and the call returns
            // false without logging.
            this.clearJdbcAndRmiState();
            if (this.pendingTransactions.remove(sessionKey) != null) {
                return false;
            }
            LOG.info(encodedStrings[30] + sessionKey + encodedStrings[25] + encodedStrings[36]);
            return false;
        }
        synchronized (transactionContext4) {
            block20 : {
                try {
                    // A context that was already completed elsewhere is only logged; breaking out
                    // of the block still runs the finally clause and returns true.
                    if (!transactionContext4.isActive()) {
                        LOG.info(encodedStrings[31]);
                        break block20;
                    }
                    // Async transactions close their async segment before the snapshot is
                    // finished.
                    if (bl) {
                        this.agentContext.endAsyncSegment(transactionContext4);
                    }
                    TransactionContext3 transactionContext3 = this.agentContext.getRequestContext();
                    // The count returned by finish appears only in the debug log below.
                    int n2 = transactionContext4.getSnapshotState().finish(transactionContext4, transactionContext3);
                    AbstractTransactionInterceptor.collectHotspotData(transactionContext4);
                    // Errors are reported only when present and not already flagged as reported.
                    if (transactionContext4.getErrors() != null && !transactionContext4.isErrorReported()) {
                        this.agentContext.reportErrors(transactionContext4, transactionContext4.getBusinessTransaction().getId());
                    }
                    TransactionMonitor.completeTracking(transactionContext4);
                    this.agentContext.onTransactionEnd(transactionContext4);
                    List<ExitPointEntry> list = transactionContext4.getExitCalls();
                    // When the last exit call is JMS and its tier name contains the string at
                    // index 33, the whole exit-call list is handed to the correlator.
                    if (list != null && list.size() != 0) {
                        ExitPointEntry exitPointEntry = list.get(list.size() - 1);
                        String string2 = exitPointEntry.getTierName();
                        TransactionExitPointType transactionExitPointType = exitPointEntry.getType();
                        if (string2.contains(encodedStrings[33]) && transactionExitPointType == TransactionExitPointType.JMS) {
                            this.agentContext.getExitCallCorrelator().correlate(string2, list, transactionExitPointType);
                        }
                    }
                    // The session is removed before the context is marked inactive and the timeout
                    // monitor is told, so a new start under the same key does not find the old
                    // context.
                    this.transactionStore.removeSession(transactionContext4);
                    transactionContext4.setActive(false);
                    this.transactionNotifier.onEnd(sessionKey);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(encodedStrings[35] + transactionContext4 + encodedStrings[34] + n2);
                    }
                    // Only a debug message: for an async parent with async configs and pending
                    // tasks, the last thread configuration on the tier is logged.
                    if (transactionContext4.isAsyncParent()) {
                        TransactionInfo transactionInfo = transactionContext4.getTransactionInfo();
                        if (transactionInfo != null && transactionInfo.hasAsyncConfigs() && this.agentContext.getAsyncTracker().countPendingTasks(transactionInfo) > 0L && LOG.isDebugEnabled()) {
                            AsyncTransactionConfig asyncTransactionConfig = transactionInfo.getLastThreadOnTier();
                            if (asyncTransactionConfig != null) {
                                LOG.debug(String.format(encodedStrings[32], transactionContext4.getBusinessTransaction().getName(), asyncTransactionConfig));
                            }
                        }
                    }
                } finally {
                    // Synchronous ends restore the thread state captured by the caller; async ends
                    // leave the current thread's state as it is.
                    if (!bl) {
                        this.agentContext.restoreThreadState(transactionContext2, true);
                    }
                }
            }
            bl2 = true;
        }
        return bl2;
    }

    public int getActiveTransactionCount() {
        return this.transactionNotifier.getActiveCount();
    }

    public int getPendingCount() {
        return this.transactionNotifier.getPendingCount();
    }

    /**
     * Clears timeout tracking, pending keys, the exit-call pool, ExitCallTracker2 state and the
     * suppression pool in that order. A ReflectionException marked as expected is swallowed
     * silently; others are only logged, so reset does not stop partway.
     */
    public void reset() {
        this.transactionNotifier.reset();
        this.pendingTransactions.clear();
        try {
            currentExitCall.clearAllThreads();
        }
        catch (ReflectionException exception) {
            if (!exception.isExpected()) {
                LOG.warn(encodedStrings[14], exception);
            }
        }
        ExitCallTracker2.resetState();
        try {
            this.suppressed.clearAllThreads();
        }
        catch (ReflectionException exception) {
            if (!exception.isExpected()) {
                LOG.warn(encodedStrings[13], exception);
            }
        }
    }

    public void init() {
    }

    /**
     * Returns the same TransactionInfo when tracking starts and null when it is skipped. A session
     * already stored for the key is ended first, so a key never maps to two live contexts.
     */
    public TransactionInfo startTransaction(TransactionInfo transactionInfo, boolean bl) {
        TransactionContext4 entryPoint;
        if (this.transactionStore.getSession(transactionInfo) != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(encodedStrings[17]);
            }
            this.endTransaction((SessionKey)transactionInfo, bl);
        }
        // The EMPTY sentinel is compared by identity; the current transaction is ignored and the
        // key is recorded as pending, so a later end for it returns false quietly.
        if (transactionInfo == TransactionInfo.EMPTY) {
            this.agentContext.ignoreCurrentTransaction();
            this.pendingTransactions.put(transactionInfo, "");
            if (LOG.isDebugEnabled()) {
                LOG.debug(encodedStrings[16]);
            }
            return null;
        }
        // Excluded exit points return null without recording the key as pending, so a later end
        // for this key logs that no session was found.
        if (this.exitCallFilter.isExcluded(transactionInfo.getExitPoints())) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(encodedStrings[15] + CollectionUtil.describe(transactionInfo.getExitPoints()));
            }
            return null;
        }
        TransactionContext parentContext = this.agentContext.resolveTransactionContext(transactionInfo.getBusinessTransactionId(), transactionInfo.getExitPoints());
        entryPoint = ExitCallTracker2.createTransaction(transactionInfo, parentContext);
        entryPoint.setCorrelationData(transactionInfo.getCorrelationData());
        // Async transactions get a completion handler and are bound and timed here only when
        // AgentFlags.flowFlag is set; synchronous ones are always bound to the calling thread and
        // timed.
        if (bl) {
            entryPoint.setCompletionHandler(new TransactionCompletionHandler(entryPoint));
            entryPoint.setAsync(true);
            if (AgentFlags.flowFlag) {
                this.agentContext.bindToThread(entryPoint);
                this.agentContext.startTiming(entryPoint);
            }
        } else {
            this.agentContext.bindToThread(entryPoint);
            this.agentContext.startTiming(entryPoint);
        }
        entryPoint.getSnapshotState().begin(defaultPropagation);
        // Stored only after the snapshot has begun, so any later lookup finds a context with
        // snapshot state started.
        this.transactionStore.putSession(transactionInfo, entryPoint);
        this.agentContext.initCallGraph(entryPoint, RootNodeKey.ROOT_NODE);
        if (bl) {
            // Async registration happens after storing, so the registered context is already
            // findable by its key.
            this.agentContext.registerAsyncTransaction(entryPoint);
        }
        if (HotspotSettings.enabled) {
            AHotspotInterceptor.startTransaction(entryPoint);
        }
        // The third argument is true on this path and in continueTransaction, and false for
        // backend-started transactions.
        this.transactionNotifier.onStart(transactionInfo, bl, true);
        return transactionInfo;
    }

    /**
     * Wraps the correlation string in a CorrelationKey built with true and continues from it; the
     * second argument is not read.
     */
    public String startTransactionForCorrelation(String string2, String string3, boolean bl) {
        return this.continueTransaction(string2, bl, new CorrelationKey(string2, true));
    }

    /**
     * Builds a context from the correlation string through the correlation handler and returns the
     * same string when tracking starts, or null when it is skipped.
     */
    public String continueTransaction(String string2, boolean bl, SessionKey sessionKey) {
        if (this.transactionStore.getSession(sessionKey) != null) {
            LOG.info(encodedStrings[45]);
            this.endTransaction(sessionKey, bl);
        }
        TransactionContext4 transactionContext4 = this.exitCallFilter.createFromCorrelation(string2);
        if (transactionContext4 == null) {
            // Strings that start with the prefix at index 43 are recorded as pending and the
            // current transaction is ignored; any other unparsable string is only warned about.
            // Both return null.
            if (string2.startsWith(encodedStrings[43])) {
                this.pendingTransactions.put(sessionKey, string2);
                this.agentContext.ignoreCurrentTransaction();
                LOG.info(encodedStrings[42]);
                return null;
            }
            LOG.warn(encodedStrings[44] + string2 + "");
            return null;
        }
        if (bl) {
            transactionContext4.setCompletionHandler(new TransactionCompletionHandler(transactionContext4));
            transactionContext4.setAsync(true);
            if (AgentFlags.flowFlag) {
                this.agentContext.bindToThread(transactionContext4);
                this.agentContext.startTiming(transactionContext4);
            }
        } else {
            this.agentContext.bindToThread(transactionContext4);
            this.agentContext.startTiming(transactionContext4);
        }
        transactionContext4.getSnapshotState().begin(defaultPropagation);
        // Stored under the TransactionInfo carried by the new context, not under the given key, so
        // end calls must use a key that matches that info.
        this.transactionStore.putSession(transactionContext4.getTransactionInfo(), transactionContext4);
        this.agentContext.initCallGraph(transactionContext4, RootNodeKey.ROOT_NODE);
        if (bl) {
            this.agentContext.getAsyncRegistry().register(transactionContext4);
        }
        if (HotspotSettings.enabled) {
            AHotspotInterceptor.startTransaction(transactionContext4);
        }
        List<ExitPointEntry> list = transactionContext4.getExitCalls();
        if (list != null && list.size() != 0) {
            ExitPointEntry exitPointEntry = list.get(list.size() - 1);
            String string3 = exitPointEntry.getTierName();
            TransactionExitPointType transactionExitPointType = exitPointEntry.getType();
            String string4 = exitPointEntry.getDetail();
            // Exit calls are correlated with the detail of the last entry as destination when the
            // context is a cross-application call or that entry is JMS.
            if (transactionContext4.isCrossAppCall() || transactionExitPointType.equals(TransactionExitPointType.JMS)) {
                this.agentContext.getExitCallCorrelator().correlateWithDestination(string3, list, transactionExitPointType, string4);
            }
        }
        this.transactionNotifier.onStart(transactionContext4.getTransactionInfo(), bl, true);
        return string2;
    }

    /**
     * Starts a transaction on an entry point named by string2, keyed by string3 in a
     * CorrelationKey built with false. A live session under that key is ended first through
     * endTransactionWithoutError, which builds the same kind of key.
     */
    public String startTransactionFromBackend(String string2, String string3, boolean bl) {
        CorrelationKey correlationKey = new CorrelationKey(string3, false);
        if (this.transactionStore.getSession(correlationKey) != null) {
            LOG.info(encodedStrings[2]);
            this.endTransactionWithoutError(string3, bl);
        }
        TransactionContext transactionContext = ExitCallTracker2.getOrCreateEntryPoint(string2);
        // An unresolved entry point records the key as pending, so a later end or resume for it
        // returns false without a warning.
        if (transactionContext == null) {
            this.pendingTransactions.put(correlationKey, string2);
            LOG.warn(encodedStrings[3] + string2 + encodedStrings[5] + correlationKey + encodedStrings[1]);
            return null;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(encodedStrings[4] + transactionContext + "");
        }
        // The monitor starts the transaction and makes it current; the context is then read back
        // from it rather than created here.
        this.agentContext.startTransaction(transactionContext);
        TransactionContext4 transactionContext4 = this.agentContext.getCurrentTransaction();
        transactionContext4.getSnapshotState().begin(defaultPropagation);
        // The TransactionInfo carries the correlation key's string, linking the stored session to
        // the key used at the end.
        TransactionInfo transactionInfo = new TransactionInfo(transactionContext4, false, false, correlationKey.getKey());
        transactionContext4.setTransactionInfo(transactionInfo);
        this.transactionStore.putSession(transactionContext4.getTransactionInfo(), transactionContext4);
        this.agentContext.initCallGraph(transactionContext4, RootNodeKey.ROOT_NODE);
        if (bl) {
            transactionContext4.setAsync(true);
            this.agentContext.getAsyncRegistry().register(transactionContext4);
            // Async backend transactions are registered and then detached from the current thread;
            // timing starts only when AgentFlags.flowFlag is set.
            this.agentContext.clearCurrentTransaction();
            if (AgentFlags.flowFlag) {
                this.agentContext.startTiming(transactionContext4);
            }
        } else {
            this.agentContext.startTiming(transactionContext4);
        }
        if (HotspotSettings.enabled) {
            AHotspotInterceptor.startTransaction(transactionContext4);
        }
        this.transactionNotifier.onStart(transactionInfo, bl, false);
        return string3;
    }

    /**
     * Resumes a stored transaction on the current thread under a new context and returns true;
     * every failure returns false. The original session is not removed from the store here.
     */
    public boolean resumeTransaction(SessionKey sessionKey, String string2, Map<String, String> map) {
        TransactionContext4 transactionContext4 = this.transactionStore.getSession(sessionKey);
        if (transactionContext4 == null) {
            // A pending key sets the suppression flag, so later setDetailString and
            // snapshot-property calls on this thread return false until a successful resume clears
            // it.
            if (this.pendingTransactions.get(sessionKey) != null) {
                LOG.info(encodedStrings[21]);
                this.suppressed.set(true);
                return false;
            }
            LOG.warn(encodedStrings[26] + sessionKey + encodedStrings[25] + encodedStrings[27]);
            return false;
        }
        // Whatever transaction is already current is completed first; passing null for the message
        // and throwable records no error.
        if (this.agentContext.getCurrentTransaction() != null) {
            LOG.warn(encodedStrings[23]);
            this.endTransactionWithError((String)null, (Throwable)null);
        }
        long l2 = transactionContext4.getBusinessTransaction().getId();
        Long l3 = this.correlationLookup.lookup(string2);
        // A business transaction id of 0, or a correlation string the lookup does not know (null),
        // abandons the resume and ignores the current transaction.
        if (l2 == 0L || l3 == null) {
            this.agentContext.ignoreCurrentTransaction();
            LOG.warn(encodedStrings[20]);
            return false;
        }
        // Passing true copies the exit-call list, so the correlation exit call added next does not
        // change the stored context's list when AgentFlags.flowFlag is unset.
        TransactionInfo transactionInfo = this.createTransactionState(transactionContext4, true);
        this.addCorrelationExitCall(transactionContext4, l3, transactionInfo);
        TransactionContext parentContext = this.agentContext.resolveTransactionContext(l2, transactionInfo.getExitPoints());
        // Creates the package-local TransactionContext2 class, not the imported
        // TransactionContext2 type that holds captured thread state.
        TransactionContext4 resumedContext = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2(parentContext);
        resumedContext.setTransactionInfo(transactionInfo);
        resumedContext.setResumed(true);
        resumedContext.setDetailString(transactionInfo.getDetailString());
        resumedContext.setExitCalls(transactionInfo.getExitPoints());
        resumedContext.setAsync(transactionInfo.isAsync());
        // Bound before the snapshot properties are added, so getCurrentSnapshot sees the resumed
        // context.
        this.agentContext.bindToThread(resumedContext);
        this.transactionStore.putSession(transactionInfo, resumedContext);
        resumedContext.getSnapshotState().begin(defaultPropagation);
        this.agentContext.initCallGraph(resumedContext, RootNodeKey.ROOT_NODE);
        this.addSnapshotProperties(map);
        this.suppressed.set(false);
        this.transactionNotifier.onResume(resumedContext);
        if (LOG.isDebugEnabled()) {
            LOG.debug(encodedStrings[22] + string2 + encodedStrings[19] + map + encodedStrings[24] + transactionContext4.getTransactionInfo().getMatchKey() + "");
        }
        return true;
    }

    /**
     * Uses a CorrelationKey built with false, the same kind of key startTransactionFromBackend and
     * endTransactionWithException build.
     */
    public boolean resumeTransactionByKey(String string2, String string3, Map<String, String> map) {
        return this.resumeTransaction(new CorrelationKey(string2, false), string3, map);
    }

    /**
     * Copies request id, business transaction id, exit calls, error flag, path, async flag and
     * custom data into a new TransactionInfo. With bl true and AgentFlags.flowFlag unset, each
     * exit call becomes a new ExitPointEntry in a new BoundedList; otherwise the context's own
     * list is shared.
     */
    private TransactionInfo createTransactionState(TransactionContext4 transactionContext4, boolean bl) {
        boolean bl2 = AgentFlags.flowFlag;
        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.setRequestId(transactionContext4.getRequestId());
        transactionInfo.setBusinessTransactionId(transactionContext4.getBusinessTransaction().getId());
        if (bl) {
            List list = new BoundedList(transactionContext4.getExitCalls().size(), 500, encodedStrings[7], encodedStrings[18]);
            for (ExitPointEntry exitPointEntry : transactionContext4.getExitCalls()) {
                list.add(new ExitPointEntry(exitPointEntry.getTierName(), exitPointEntry.getDetail(), exitPointEntry.getSubType(), exitPointEntry.getType()));
                if (bl2) break;
            }
            transactionInfo.setExitPointEntries(list);
            if (bl2) {
                transactionInfo.setExitPointEntries(transactionContext4.getExitCalls());
            }
        } else {
            transactionInfo.setExitPointEntries(transactionContext4.getExitCalls());
        }
        transactionInfo.setErrorReported(transactionContext4.isErrorReported());
        transactionInfo.setPath(transactionContext4.getPath());
        transactionInfo.setAsync(transactionContext4.isAsync());
        transactionInfo.setCustomData(transactionContext4.getCustomData());
        return transactionInfo;
    }

    /**
     * With AgentFlags.flowFlag unset, one of three cases applies: an empty list gets a new entry
     * for the local component, a pending last entry takes the id as its correlation id, or a new
     * entry is appended. For example, id 42 becomes the string "42" in each case.
     */
    private void addCorrelationExitCall(TransactionContext4 transactionContext4, Long l2, TransactionInfo transactionInfo) {
        block8 : {
            boolean bl = AgentFlags.flowFlag;
            List<ExitPointEntry> list = transactionInfo.getExitPoints();
            if (list.isEmpty()) {
                list.add(new ExitPointEntry(TransactionMonitorAgentService.getLocalComponentName(), String.valueOf(l2)));
                if (!bl) break block8;
            }
            ExitPointEntry exitPointEntry = list.get(list.size() - 1);
            if (exitPointEntry.isPending()) {
                exitPointEntry.setCorrelationId(String.valueOf(l2));
                if (!bl) break block8;
            }
            list.add(new ExitPointEntry(TransactionMonitorAgentService.getLocalComponentName(), String.valueOf(l2)));
        }
        // The new path is the previous path, when present, followed by this context's component
        // name.
        StringBuilder stringBuilder = new StringBuilder();
        String string2 = transactionInfo.getPath();
        if (string2 != null) {
            stringBuilder.append(string2);
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.append("");
        }
        stringBuilder.append(transactionContext4.getComponentName());
        transactionInfo.setPath(stringBuilder.toString());
    }

    private boolean isSuppressed() {
        return this.suppressed.get();
    }

    /**
     * Returns false when suppressed, when the detail is null or when no transaction is current;
     * otherwise sets the detail on the transaction and on the thread's current snapshot exit call,
     * if there is one.
     */
    public boolean setDetailString(String string2) {
        if (this.isSuppressed()) {
            return false;
        }
        if (string2 == null) {
            return false;
        }
        TransactionContext4 transactionContext4 = this.agentContext.getCurrentTransaction();
        if (transactionContext4 == null) {
            return false;
        }
        transactionContext4.setDetailString(string2);
        SnapshotExitCall snapshotExitCall = currentExitCall.get();
        if (snapshotExitCall != null) {
            snapshotExitCall.setDetailString(string2);
        }
        return true;
    }

    /**
     * Returns true whenever a transaction is current, even if it has no snapshot request and the
     * property is dropped.
     */
    public boolean addSnapshotProperty(String string2, String string3) {
        if (string2 == null || this.isSuppressed()) {
            return false;
        }
        TransactionContext4 transactionContext4 = this.agentContext.getCurrentTransaction();
        if (transactionContext4 == null) {
            return false;
        }
        SnapshotRequest snapshotRequest = this.getCurrentSnapshot();
        if (snapshotRequest != null) {
            snapshotRequest.addProperty(string2, string3);
        }
        return true;
    }

    /**
     * An empty map is rejected like a null one; the return value follows the same rule as
     * addSnapshotProperty.
     */
    public boolean addSnapshotProperties(Map<String, String> map) {
        boolean bl = AgentFlags.flowFlag;
        if (map == null || map.isEmpty() || this.isSuppressed()) {
            return false;
        }
        TransactionContext4 transactionContext4 = this.agentContext.getCurrentTransaction();
        if (transactionContext4 == null) {
            return false;
        }
        SnapshotRequest snapshotRequest = this.getCurrentSnapshot();
        if (snapshotRequest != null) {
            for (String string2 : map.keySet()) {
                snapshotRequest.addProperty(string2, map.get(string2));
                if (bl) break;
            }
        }
        return true;
    }

    /**
     * Reads the snapshot request of the thread's current transaction, or returns null when there
     * is none.
     */
    private SnapshotRequest getCurrentSnapshot() {
        TransactionContext4 transactionContext4 = this.agentContext.getCurrentTransaction();
        if (transactionContext4 == null) {
            return null;
        }
        return this.getSnapshotOf(transactionContext4);
    }

    private SnapshotRequest getSnapshotOf(TransactionContext4 transactionContext4) {
        return transactionContext4.getSnapshotRequest();
    }

    /**
     * Completes the thread's current transaction and returns true, or false when none is current.
     * A non-null throwable is counted in the metrics and attached as an error first.
     */
    public boolean endTransactionWithError(String string2, Throwable throwable) {
        TransactionContext4 transactionContext4 = this.agentContext.getCurrentTransaction();
        if (transactionContext4 == null) {
            LOG.info(encodedStrings[0]);
            return false;
        }
        if (throwable != null) {
            ErrorDetails errorDetails = ErrorFactory.create(throwable, string2);
            this.agentContext.getMetricsReporter().recordError();
            transactionContext4.addError(errorDetails);
        }
        try {
            this.completeTransaction(transactionContext4);
            return true;
        }
        finally {
            this.agentContext.clearCurrentTransaction();
            currentExitCall.remove();
        }
    }

    /**
     * Lock-guarded like the end paths, so a context ends once. When the snapshot state propagates
     * errors, each error is copied into the error collector of the session found by this context's
     * request id, labelled by getTransactionLabel.
     */
    public void completeTransaction(TransactionContext4 transactionContext4) {
        boolean bl = AgentFlags.flowFlag;
        synchronized (transactionContext4) {
            if (transactionContext4.isActive()) {
                if (transactionContext4.getSnapshotState().propagatesErrors()) {
                    TransactionContext4 parentContext = this.transactionStore.findSession(transactionContext4.getRequestId());
                    if (parentContext != null) {
                        for (ErrorDetails errorDetails : transactionContext4.getErrors()) {
                            this.agentContext.getMetricsReporter().recordError();
                            String string2 = this.getTransactionLabel(transactionContext4);
                            parentContext.getSnapshotState().getErrorCollector().addErrorEntry(errorDetails, string2);
                            if (bl) break;
                        }
                    }
                }
                TransactionContext3 transactionContext3 = this.agentContext.getRequestContext();
                int n2 = transactionContext4.getSnapshotState().finish(transactionContext4, transactionContext3);
                TransactionMonitor.completeTracking(transactionContext4);
                this.agentContext.onTransactionEnd(transactionContext4);
                // Removal, marking inactive and onComplete follow the same order as the end paths,
                // but the timeout monitor is told with the context, not with a key.
                this.transactionStore.removeSession(transactionContext4);
                transactionContext4.setActive(false);
                this.transactionNotifier.onComplete(transactionContext4);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(encodedStrings[9] + transactionContext4.getDisplayName() + encodedStrings[12] + Thread.currentThread() + encodedStrings[11] + n2);
                }
                // With AgentFlags.flowFlag unset, a successful completion returns here, so the
                // info message below is logged only for contexts that were already inactive.
                if (!bl) return;
            }
            LOG.info(encodedStrings[8] + transactionContext4.getDisplayName() + encodedStrings[10]);
        }
    }

    /**
     * The label is the prefix at index 46 followed by the display name, or the prefix alone when
     * the name is null.
     */
    private String getTransactionLabel(TransactionContext4 transactionContext4) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(encodedStrings[46]);
        if (transactionContext4.getDisplayName() != null) {
            stringBuilder.append(transactionContext4.getDisplayName());
        }
        return stringBuilder.toString();
    }

    /**
     * Ends through a CorrelationKey built with true, the kind startTransactionForCorrelation uses.
     */
    public boolean endTransactionByKey(String string2, boolean bl) {
        CorrelationKey correlationKey = new CorrelationKey(string2, true);
        return this.endTransaction(correlationKey, bl);
    }

    public boolean endTransactionWithoutError(String string2, boolean bl) {
        return this.endTransactionWithException(string2, bl, null, null);
    }

    /**
     * Builds a CorrelationKey with false and captures the thread state before ending, so the state
     * can be restored afterwards.
     */
    public boolean endTransactionWithException(String string2, boolean bl, String string3, Throwable throwable) {
        CorrelationKey correlationKey = new CorrelationKey(string2, false);
        return this.endTransactionWithExceptionAndRelease(correlationKey, bl, string3, throwable, this.agentContext.captureThreadState());
    }

    /**
     * Same return rule as endTransactionWithRelease: false only when no session is stored. The
     * error is attached before the lock is taken, async contexts are unregistered instead of
     * ending a segment, and hotspot data is gathered before the snapshot finishes.
     */
    public boolean endTransactionWithExceptionAndRelease(SessionKey sessionKey, boolean bl, String string2, Throwable throwable, TransactionContext2 transactionContext2) {
        boolean bl2;
        TransactionContext4 transactionContext4 = this.transactionStore.getSession(sessionKey);
        if (transactionContext4 == null) {
            this.clearJdbcAndRmiState();
            // A pending key is looked up and then removed, so a second end for it logs that no
            // session was found.
            if (this.pendingTransactions.get(sessionKey) != null) {
                LOG.info(encodedStrings[37]);
                this.pendingTransactions.remove(sessionKey);
                return false;
            }
            LOG.info(encodedStrings[41] + sessionKey + encodedStrings[25] + encodedStrings[40]);
            return false;
        }
        if (throwable != null) {
            ErrorDetails errorDetails = ErrorFactory.create(throwable, string2);
            transactionContext4.addError(errorDetails);
        }
        synchronized (transactionContext4) {
            block20 : {
                try {
                    if (!transactionContext4.isActive()) {
                        LOG.info(encodedStrings[38]);
                        break block20;
                    }
                    TransactionMonitor context = this.agentContext;
                    if (bl) {
                        this.agentContext.getAsyncRegistry().unregister(transactionContext4);
                    }
                    AbstractTransactionInterceptor.collectHotspotData(transactionContext4);
                    if (transactionContext4.getErrors() != null && !transactionContext4.isErrorReported()) {
                        this.agentContext.reportErrors(transactionContext4, transactionContext4.getBusinessTransaction().getId());
                    }
                    TransactionContext3 transactionContext3 = this.agentContext.getRequestContext();
                    int n2 = transactionContext4.getSnapshotState().finish(transactionContext4, transactionContext3);
                    TransactionMonitor.completeTracking(transactionContext4);
                    context.onTransactionEnd(transactionContext4);
                    this.transactionStore.removeSession(transactionContext4);
                    transactionContext4.setActive(false);
                    this.transactionNotifier.onEnd(sessionKey);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(encodedStrings[39] + transactionContext4 + encodedStrings[34] + n2);
                    }
                } finally {
                    if (!bl) {
                        this.agentContext.restoreThreadState(transactionContext2, true);
                    }
                }
            }
            bl2 = true;
        }
        return bl2;
    }

    /**
     * Only notifies the timeout monitor with the context's info; the session stays stored and
     * active.
     */
    public void flushTransaction(TransactionContext4 transactionContext4) {
        this.transactionNotifier.onEnd(transactionContext4.getTransactionInfo());
    }

    /**
     * Called when an end finds no session: clears the JDBC tracker's context, resets the JDBC
     * interceptors and clears the RMI correlation holder.
     */
    private void clearJdbcAndRmiState() {
        JdbcTransactionTracker.clearContext();
        JdbcInterceptors.reset();
        CorrelationContextHolder.getInstance().clear();
    }

    // Single-character strings get an extra XOR before decoding
    private static char[] encode(String string2) {
        // toCharArray returns a new array, so changing it here leaves the argument string
        // unchanged.
        char[] cArray = string2.toCharArray();
        if (cArray.length == 1) {
            char[] cArray2 = cArray;
            cArray2[0] = (char)(cArray2[0] ^ 16);
        }
        return cArray;
    }

    // XOR with a five-value key that repeats over the character positions
    private static String decode(char[] cArray) {
        // Changes the given array in place, and intern returns the shared instance for equal
        // strings.
        int n2 = cArray.length;
        int n3 = 0;
        while (n2 > n3) {
            char[] cArray2 = cArray;
            int n4 = n3;
            cArray2[n4] = (char)(cArray2[n4] ^ (n3 % 5 != 0 ? (n3 % 5 != 1 ? (n3 % 5 != 2 ? (n3 % 5 != 3 ? 16 : 43) : 93) : 86) : 56));
            ++n3;
        }
        return new String(cArray).intern();
    }


    /** The name of a call into a method of a monitored class, as call graphs show it: the class's simple name and the method. */
    public static String getCallName(com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent classEvent,
                                     com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor method) {
        // Slashes become dots, then everything after the last dot is kept; for class
        // "pkg/sub/Widget" and method "run" the result is "Widget.run", and a class with no
        // package keeps its whole name.
        String className = classEvent.getClassName().replace('/', '.');
        return className.substring(className.lastIndexOf('.') + 1) + '.' + method.getMethodName();
    }
}
