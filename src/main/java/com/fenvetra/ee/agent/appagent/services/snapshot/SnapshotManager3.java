/*
 * Decides for each transaction whether a call-graph snapshot is taken, drives the capture through
 * one shared call-stack tracker, and hands finished, stalled and process snapshots to a scheduler
 * and dispatcher for sending. The constructor builds the filter, monitor, dispatcher and scheduler
 * from a string-keyed settings map and registers them with the configuration manager. It also
 * builds an ordered list of snapshot strategies and starts the tracker. Capture methods first ask
 * the tracker whether a capture can begin, then try continuing or in-flight requests, diagnostic
 * sessions and the strategies in order. On success they call the tracker's onStart and mark the
 * context active, and finishSnapshot later submits the request through the service locator.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.BasicCallStackTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackMonitor;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackState;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.FullCallStackTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSettings;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestSnapshotDataCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionReporter2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TypedRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.BusinessTransactionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ExitCallDetails;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registered with the configuration manager for one data channel, but its onRequestData does
 * nothing; configuration reaches the strategies through applyConfiguration instead.
 */
public final class SnapshotManager3 implements ConfigChangeListener
{
    /**
     * The logger name comes from the same character-decoding helpers that fill the message table
     * at the end of the class.
     */
    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * Read without locking by every loop over the strategies; it is never modified in place, only
     * replaced by a fresh copy in addListener and removeListener, so a loop in progress keeps
     * iterating a stable list.
     */
    private volatile List<SnapshotStrategy>         listeners;
    /**
     * Master list of strategies, guarded by synchronizing on itself. Its order is the evaluation
     * priority: the first strategy whose result is enabled wins.
     */
    private final    List<SnapshotStrategy>         registeredListeners;

    private final CallStackFilter         callStackSettings;
    private final CallStackMonitor        callStackMonitor;
    private final SnapshotManager4        nameResolver;
    private final SnapshotScheduler       snapshotSender;
    private final SnapshotReporter      dataReporter;
    private final SnapshotDispatcher                 snapshotStore;
    /**
     * Start of the current periodic-snapshot interval, read and written only inside the
     * synchronized isSnapshotDue.
     */
    private long lastPeriodicSnapshot;
    private final SnapshotStats stats = new SnapshotStats();
    /**
     * Volatile because switchCallStackMode replaces the tracker while request threads may be
     * capturing through it.
     */
    private volatile CallStackState         callStackState;
    /**
     * Chooses, at each capture, between the alternate and the default call-graph settings;
     * setAlternateConfigEnabled can flip it at runtime.
     */
    private volatile boolean                alternateConfigEnabled;

    /**
     * Used in buildSnapshotRecord as both thread id and thread name when no thread can be found
     * for a context.
     */
    private final String agentIdentifier;

    /**
     * Order matters here: the tracker is created and started last, and only then is this instance
     * handed to the service locator.
     */
    public SnapshotManager3(IConfigurationChannel configChannel, AgentKernel agentKernel, Map<String, String> serviceRequestMap, HotspotManager hotspotManager,
                           String filterContent, Instrumentation instrumentation, Scheduler taskScheduler, IConfigManager configUpdater,
                           boolean enableRecording, boolean alternateConfig)
    {
        boolean flag = AgentFlags.flag;
        this.agentIdentifier = KernelServiceLocator.getInstance().getAgentName();

        // Maximum stack depth for the call-stack filter, with 0 passed as the default when the map
        // holds no usable value.
        final int stackDepth = StringUtils.parseInt(serviceRequestMap.get(encodedStrings[7]), 0);

        final String serviceActionIdDelegate = serviceRequestMap.get(encodedStrings[3]);
        final String serviceActionId = serviceRequestMap.get(encodedStrings[10]);

        final String serviceRequestId = serviceRequestMap.get(encodedStrings[2]);
        final String serviceEventId = serviceRequestMap.get(encodedStrings[0]);

        // The same reporter instance is shared by the dispatcher, its request queue and
        // sendStallSnapshot, so stall segments are filled in the same way as queued ones.
        SnapshotRecorder snapshotCapture = new SnapshotRecorder(instrumentation);
        dataReporter = new SnapshotReporter();
        // The dispatcher owns the send queues and byte counters that clearPending, reset and
        // storeSnapshot act on.
        snapshotStore = new SnapshotDispatcher(configChannel, snapshotCapture, AgentRuntime.getInstance(), dataReporter, new SnapshotRequestQueue(dataReporter), TransactionMonitorAgentService.getTransactionMonitor());
        alternateConfigEnabled = alternateConfig;

        callStackSettings = new CallStackFilter(filterContent, stackDepth);
        callStackMonitor = new CallStackMonitor(callStackSettings, serviceActionIdDelegate, serviceActionId, serviceRequestId, serviceEventId);
        // The scheduler receives the dispatcher both directly and through the serializer, so
        // scheduled sends and serialized snapshots end up in the same queues.
        snapshotSender = new SnapshotScheduler(AgentConfiguration.getSnapshotSettings(), snapshotStore, new SnapshotSerializer(configChannel, snapshotStore, hotspotManager.getSnapshotCache()));

        // register listener for on-demand snapshotting
        final String triggerContent = serviceRequestMap.get(encodedStrings[14]);
        // Seeded with the trigger content present at startup; the two registrations below deliver
        // later property and data changes to the same instance.
        final OnDemandSnapshotStrategy onDemandRule = new OnDemandSnapshotStrategy(triggerContent);
        configUpdater.registerConfigPropertyChangeListener(encodedStrings[4], encodedStrings[14], onDemandRule);
        configUpdater.registerConfigDataChangeListener(encodedStrings[1], onDemandRule);
        // Boolean.parseBoolean yields false for a missing key, so startup snapshotting is off
        // unless the map says otherwise.
        final boolean enableStartupSnapshotting = Boolean.parseBoolean(serviceRequestMap.get(encodedStrings[15]));
        final StartupSnapshotService startupSnapshotting = new StartupSnapshotService(enableStartupSnapshotting);
        configUpdater.registerConfigPropertyChangeListener(encodedStrings[4], encodedStrings[15], startupSnapshotting);

        // register to resolve BT names from call stack contents
        nameResolver = new SnapshotManager4(callStackSettings, agentKernel, AgentConfiguration.getNamingSettings());
        // The monitor receives one data channel and, just below, a group of five property ids, so
        // changes to any of them reach it.
        configUpdater.registerConfigDataChangeListener(encodedStrings[6], callStackMonitor);
        final String[] snapshotSettingIds = {encodedStrings[2],
                                             encodedStrings[10],
                                             encodedStrings[3],
                                             encodedStrings[0],
                                             encodedStrings[11] };
        configUpdater.registerConfigPropertyChangeListener(encodedStrings[4], snapshotSettingIds, callStackMonitor);
        configUpdater.registerConfigDataChangeListener(encodedStrings[5], this);
        configUpdater.registerConfigPropertyChangeListener(encodedStrings[4], encodedStrings[13], snapshotSender);

        // Order of this list is the priority order for resolveSnapshotDecision,
        // matchSnapshotPolicy and resolveBTName; strategies added later through addListener are
        // evaluated after all of these.
        List defaultListeners = new ArrayList();
        defaultListeners.add(new com.fenvetra.ee.agent.appagent.services.SnapshotService(callStackSettings));
        defaultListeners.add(nameResolver);
        defaultListeners.add(startupSnapshotting);
        defaultListeners.add(onDemandRule);
        defaultListeners.add(new OccurrenceSamplingStrategy(taskScheduler));
        defaultListeners.add(new ThreadSnapshotHandler(configChannel, taskScheduler));
        defaultListeners.add(new OnDemandSnapshotStrategy2());
        defaultListeners.add(new ExitCallHandler());
        // The live list starts as this list itself, while the master list is a separate copy, so
        // later add and remove calls never touch the list being iterated.
        listeners = defaultListeners;
        registeredListeners = new ArrayList<SnapshotStrategy>(defaultListeners);

        // The tracker is created with the scheduler as its output, and enableRecording decides its
        // initial recording state, as the debug message below reports.
        callStackState = KernelServiceLocator.getInstance().createCallStack(taskScheduler, snapshotSender, agentKernel.getEventService(), enableRecording);
        if (logger.isDebugEnabled())
        {
            logger.debug(encodedStrings[16] + (enableRecording ? encodedStrings[9] : encodedStrings[8]) + encodedStrings[12]);
        }

        // Started before the instance is handed to the service locator, so capture calls routed
        // through the locator find a running tracker.
        callStackState.start();
        // install self in service locator
        KernelServiceLocator.getInstance().handleSnapshot(this);
        if (flag) { int count = AgentFlags.counter; AgentFlags.counter = ++count;  }
    }

    /** The counts of the hotspot snapshots that the collector accepted and rejected. */
    public SnapshotStats getStats()
    {
        return stats;
    }

    public CallStackFilter getCallStackSettings()
    {
        return callStackSettings;
    }

    /**
     * Intentionally empty; configuration requests are applied through applyConfiguration.
     */
    @Override public void onRequestData(RestRequest2 configRequest)
    {
    }

    /**
     * Pushes business-transaction configurations to every strategy and reports business
     * transactions that failed. Any Throwable is logged as a warning and not rethrown, so a bad
     * configuration cannot break the caller.
     */
    public void applyConfiguration(RestRequest2 configRequest)
    {
        try
        {
            final BTConfigurations btConfigurations = configRequest.getBTConfigurations();
            if (btConfigurations != null)
            {
                applyBTConfigurations(btConfigurations);
            }

            final Map erroredBTs = configRequest.getErroredBTs();
            if (erroredBTs != null && erroredBTs.size() > 0)
            {
                // Reported only when the map exists and holds at least one entry.
                nameResolver.sendFailureDiagnostics(erroredBTs);
            }
        } catch (Throwable e)
        {
            logger.warn(encodedStrings[39], e);
        }
    }

    /**
     * Each strategy receives the same configuration object, in list order, taken from the list
     * published at the moment the loop starts.
     */
    private void applyBTConfigurations(BTConfigurations btConfigurations)
    {
        boolean flag = AgentFlags.flag;
        for (SnapshotStrategy listener : listeners)
        {
            listener.updateConfigurations(btConfigurations);
            if (flag)
            {
                break;
            }
        }
    }


    /**
     * Only asks the tracker; unlike beginSnapshot it neither calls onStart nor changes the
     * context's snapshot-active flag.
     */
    public boolean shouldTakeSnapshot(TransactionContext4 txContext)
    {
        return callStackState.tryStart(txContext);
    }

    /**
     * Marks the context inactive when the tracker refuses; otherwise starts tracking and marks it
     * active, without consulting any strategy.
     */
    public void beginSnapshot(TransactionContext4 txContext)
    {
        if (!callStackState.tryStart(txContext))
        {
            txContext.setSnapshotActive(false);
            return;
        }
        //start the call stack tracking
        this.callStackState.onStart(txContext);
        txContext.setSnapshotActive(true);
    }

    /**
     * Asks the strategies in order and returns the first enabled result, after starting call-stack
     * tracking for the context. Requires the context's business transaction to have an id (checked
     * by an assert). When no strategy is enabled it returns the shared default instance, and
     * tracking is not started.
     */
    public SnapshotConfig2 resolveSnapshotDecision(TransactionContext4 txContext)
    {
        boolean flag = AgentFlags.flag;
        assert txContext.getBTContext().hasId() : encodedStrings[29];

        final long bt = txContext.getBTContext().getId();
        for (SnapshotStrategy listener : listeners)
        {
            SnapshotConfig2 snapshotConfig = listener.evaluate(txContext, bt);
            if (snapshotConfig.isEnabled())
            {
                // A result without its own policy takes the policy of the strategy that produced
                // it, so callers always see which strategy decided.
                if(snapshotConfig.getPolicy() == null)
                {
                    snapshotConfig.setPolicy(listener.getPolicy());
                }
                this.callStackState.onStart(txContext);
                return snapshotConfig;
            }
            if (flag) break;
        }

        if (logger.isDebugEnabled()) logger.debug(encodedStrings[30]);
        return SnapshotConfig2.defaultInstance;
    }

    /**
     * Only forwards the context to the tracker's onStart, the same call the capture paths make on
     * success.
     */
    public void releaseSnapshot(TransactionContext4 txContext)
    {
        this.callStackState.onStart(txContext);
    }

    /**
     * Precedence is: continuing or in-flight requests, then active diagnostic sessions, then the
     * first matching strategy. Leaving the labeled block ends the decision, so a continuing
     * request never falls through to the strategies even if its capture fails. In the
     * diagnostic-session branch the context is marked for the session, but snapshotCaptured stays
     * false, so the context ends up inactive and onStart is not called.
     */
    public void captureSnapshot(TransactionContext4 txContext, RootNodeKey rootKey)
    {
        boolean flag = AgentFlags.flag;
        // if we aren't tracking calls, we can't capture snapshot
        if (!callStackState.tryStart(txContext))
        {
            txContext.setSnapshotActive(false);
            return;
        }

        boolean snapshotCaptured = false;
        capture:
        {
            if (txContext.isContinuingRequest())
            {
                snapshotCaptured = captureContinuingSnapshot(txContext, rootKey);
                if (!flag) { break capture; }
            }

            // Diagnostic-session checks run only when hotspot support is enabled globally and a
            // session exists for this business transaction id.
            if (HotspotSettings.enabled &&
                AHotspotInterceptor.isDiagSessionActiveForBT(txContext.getBTContext().getId()))
            {
                txContext.setDiagSessionActive(true);
                // The name comes from resolveBTName, which asks the strategies in priority order
                // and may yield null.
                txContext.setResolvedBTName(resolveBTName(txContext.getBTContext().getId()));
                if (logger.isDebugEnabled()) logger.debug(encodedStrings[31] + txContext.toString());
                // set CPU collection per server-request
                txContext.setCollectCPU(AHotspotInterceptor.isGlobalCollectCPU());
                if (!flag) { break capture; }
            }

            // check if specific policies match
            final SnapshotRequest snapshotRequest = matchSnapshotPolicy(txContext);
            if (snapshotRequest != null)
            {
                boolean pvt = alternateConfigEnabled;
                // The capture receives the call-graph settings chosen by the current
                // alternate-config flag, the shared limits, the tracker and the filter; the
                // request is attached to the context only if it reports success.
                snapshotCaptured = snapshotRequest.startCapture(
                        txContext,
                        rootKey,
                        pvt ? AgentConfiguration.getAlternateCallGraphSettings() : AgentConfiguration.getDefaultCallGraphSettings(),
                        AgentConfiguration.getCallGraphLimits(),
                        callStackState,
                        callStackSettings,
                        pvt
                );
                if (snapshotCaptured)
                {
                    txContext.setSnapshotRequest(snapshotRequest);
                }
            }
        }

        // Tracking starts only for a successful capture; every path, failed or not, then sets the
        // active flag to the captured result.
        if (snapshotCaptured)
        {
            this.callStackState.onStart(txContext);
        }
        txContext.setSnapshotActive(snapshotCaptured);
    }

    /**
     * Same precedence as captureSnapshot but without the continuing-request step, and the capture
     * also receives the HTTP request data and request parameters. In the diagnostic-session branch
     * the method returns before setting the snapshot-active flag, leaving it as it was.
     */
    public void captureSnapshotWithContext(TransactionContext4 txContext, TransactionContext3 txRequestContext, RootNodeKey rootKey)
    {
        if (!callStackState.tryStart(txContext))
        {
            txContext.setSnapshotActive(false);
            return;
        }

        if (HotspotSettings.enabled &&
            AHotspotInterceptor.isDiagSessionActiveForBT(txContext.getBTContext().getId()))
        {
            txContext.setDiagSessionActive(true);
            txContext.setResolvedBTName(resolveBTName(txContext.getBTContext().getId()));
            if (logger.isDebugEnabled()) logger.debug(encodedStrings[31] + txContext.toString());
            // set CPU collection per server-request
            txContext.setCollectCPU(AHotspotInterceptor.isGlobalCollectCPU());
            if (!AgentFlags.flag)
            {
                return;
            }
        }

        final SnapshotRequest snapshotRequest = matchSnapshotPolicy(txContext);
        boolean snapshotCaptured = false;
        if (snapshotRequest != null)
        {
            boolean pvt = alternateConfigEnabled;
            snapshotCaptured = snapshotRequest.startCaptureForRequest(
                    txContext,
                    rootKey,
                    pvt ? AgentConfiguration.getAlternateCallGraphSettings() : AgentConfiguration.getDefaultCallGraphSettings(),
                    AgentConfiguration.getCallGraphLimits(),
                    callStackState,
                    callStackSettings,
                    txRequestContext.getHttpRequestData(),
                    txRequestContext.getRequestParameters(),
                    pvt
            );
            if (snapshotCaptured)
            {
                txContext.setSnapshotRequest(snapshotRequest);
                this.callStackState.onStart(txContext);
            }
        }

        txContext.setSnapshotActive(snapshotCaptured);
    }

    /**
     * A continuing snapshot takes precedence over an in-flight slow session. Only the in-flight
     * case passes a snapshot name, taken from the context. When neither applies, no request is
     * created and the method returns false.
     */
    private boolean captureContinuingSnapshot(TransactionContext4 txContext, RootNodeKey rootKey)
    {
        SnapshotRequest snapshot = null;
        boolean snapshotCaptured = false;
        if (txContext.isContinuingSnapshot())
        {
            String cont = ConstantKeys.policyName(SnapshotPolicy.CONTINUING, SnapshotPolicy.CONTINUING);
            snapshot = txContext.createSnapshotRequest(cont, null, this);
        } else if (txContext.isInflightSlowSession())
        {
            final String inflight = ConstantKeys.policyName(SnapshotPolicy.INFLIGHT_SLOW_SESSION, SnapshotPolicy.INFLIGHT_SLOW_SESSION);
            snapshot = txContext.createSnapshotRequest(inflight, txContext.getInflightSnapshotName(), this);
        }

        // continuing snapshot from current request. Do we have an active one?
        if (snapshot != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(encodedStrings[20] +
                        (txContext.isInflightSlowSession() ? encodedStrings[19] : "") +
                        encodedStrings[21] + txContext + "");
            }
            boolean pvt = alternateConfigEnabled;
            // Same capture call as the policy path in captureSnapshot, so continuing snapshots use
            // the same settings selection and limits.
            snapshotCaptured = snapshot.startCapture(
                    txContext,
                    rootKey,
                    pvt ? AgentConfiguration.getAlternateCallGraphSettings() : AgentConfiguration.getDefaultCallGraphSettings(),
                    AgentConfiguration.getCallGraphLimits(),
                    callStackState,
                    callStackSettings,
                    pvt
            );
            if (snapshotCaptured)
            {
                txContext.setSnapshotRequest(snapshot);
            }
        }
        return snapshotCaptured;
    }

    /**
     * Builds a request for the first strategy whose result is enabled, or returns null when none
     * is. Unlike resolveSnapshotDecision, it does not start tracking; callers do that only after
     * startCapture succeeds.
     */
    private SnapshotRequest matchSnapshotPolicy(TransactionContext4 txContext)
    {
        boolean flag = AgentFlags.flag;

        final long bt = txContext.getBTContext().getId();

        SnapshotRequest snapshotRequest = null;
        for (SnapshotStrategy listener : listeners)
        {
            SnapshotConfig2 snapshotConfig = listener.evaluate(txContext, bt);
            if (snapshotConfig.isEnabled())
            {
                // resolve policy to associate with snapshot
                String policy = ConstantKeys.enumName(listener.getPolicy(), listener.getPolicy());

                if (snapshotConfig.getPolicy() != null)
                {
                    policy = ConstantKeys.enumName(snapshotConfig.getPolicy(), snapshotConfig.getPolicy());
                }
                if (logger.isDebugEnabled())
                {
                    logger.debug(encodedStrings[36] + txContext + encodedStrings[37] + listener.getPolicy() + "");
                }
                // Name, tag and strategy all come from the winning result, so two strategies
                // sharing one policy can still produce distinguishable requests.
                snapshotRequest = txContext.createSnapshotRequest(policy, snapshotConfig.getName(), this);
                snapshotRequest.setTag(snapshotConfig.getTag());
                snapshotRequest.setStrategy(snapshotConfig.getStrategy());

                break;
            }
            if (flag) break;
        }

        return snapshotRequest;
    }

    /**
     * Starts a late error snapshot only when the context has no snapshot request yet. The shared
     * error counter's tryAcquire at the transaction's end time limits how many such snapshots are
     * taken. The request's start time is the current clock, not endTime.
     */
    public void maybeStartErrorSnapshot(TransactionContext4 activeContext, long endTime)
    {
        final SnapshotRequest curRequest = activeContext.getSnapshotRequest();

        if (curRequest == null)
        {
            final boolean tryAcquire = TypedRequestCounter.getErrorCounter().tryAcquire(endTime);
            if (tryAcquire)
            {
                String sampling = ConstantKeys.policyName(SnapshotPolicy.ERROR_SAMPLING, SnapshotPolicy.ERROR_SAMPLING);
                SnapshotRequest request = activeContext.createSnapshotRequest(sampling, null, this);
                activeContext.setSnapshotRequest(request);
                request.setStartTime(Clock.currentTimeMillis());
                activeContext.setSnapshotActive(true);
            }
        }
    }

    /**
     * Starts a hotspot snapshot only when the tracker has capacity and the context has no request
     * yet, so an existing snapshot is never replaced.
     */
    public void startHotspotSnapshot(TransactionContext4 txContext, HotspotTracker tracker)
    {
        if (callStackState.hasCapacity() &&
            txContext.getSnapshotRequest() == null)
        {
            final long bt = txContext.getBTContext().getId();

            String sampling = ConstantKeys.policyName(SnapshotPolicy.HOTSPOT, SnapshotPolicy.HOTSPOT);
            SnapshotRequest snapshotRequest = txContext.createSnapshotRequest(sampling, null, this);
            txContext.setSnapshotRequest(snapshotRequest);
            // A hotspot tag already on the context becomes the snapshot tag. Otherwise the request
            // is marked first in its transaction and tagged with the diagnostic-session key for
            // its business transaction, which may be null.
            if (txContext.hasHotspotTag())
            {
                snapshotRequest.setTag(txContext.getHotspotTag());
                if (logger.isDebugEnabled())
                {
                    logger.debug(encodedStrings[23]
                                 + txContext.getHotspotTag()
                                 + encodedStrings[24]);
                    if (AgentFlags.flag)
                    {
                        snapshotRequest.setFirstInTransaction(true);
                        snapshotRequest.setTag(nameResolver.getSnapshotKey(bt));
                    }
                }
            }
            else
            {
                snapshotRequest.setFirstInTransaction(true);
                snapshotRequest.setTag(nameResolver.getSnapshotKey(bt));
            }

            snapshotRequest.setStartTime(Clock.currentTimeMillis());
            // The context's exit-call tracker is both attached and registered, so exit calls
            // recorded so far and from now on belong to this snapshot.
            snapshotRequest.setExitCallTracker(txContext.getExitCallTracker());
            snapshotRequest.registerExitCalls(txContext.getExitCallTracker());
            snapshotRequest.setHotspotTracker(tracker);

            txContext.setSnapshotActive(true);

            if (logger.isDebugEnabled())
            {
                logger.debug(encodedStrings[25]
                             + snapshotRequest.getRequestGuid()
                             + encodedStrings[26]);
            }
        }
    }

    /**
     * End an individual snapshot
     *
     * @param txContext transaction context this snapshot was gathered during
     */
    public void finishSnapshot(TransactionContext4 txContext)
    {
        // if in the middle of a snapshot, try to add details and then submit
        final SnapshotRequest curSnapshot = txContext.getSnapshotRequest();
        // The finished check makes repeated calls no-ops once complete() has run, so a snapshot is
        // submitted at most once through this path.
        if (curSnapshot != null && !curSnapshot.isFinished())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(encodedStrings[28] + txContext + "");
            }
            // Naming and end time are set in a try whose failure is only logged; the finally block
            // still submits, so a snapshot may be submitted without an end time.
            try
            {
                // check if we have a non-default business name to send
                if (txContext.hasCustomName())
                {
                    curSnapshot.setHasCustomName(true);
                    curSnapshot.setCustomName(txContext.getCustomName());
                }

                curSnapshot.setEndTime(Clock.currentTimeMillis());
            }
            catch (Throwable e)
            {
                logger.error(encodedStrings[27], e);
            } finally
            {
                // capture tracked elements for follow-on instrumentation
                if (curSnapshot.isCallGraphEnabled() && curSnapshot.hasTrackedElements())
                {
                    callStackState.captureTrackedElements(txContext);
                }

                // submit finished snapshot
                KernelServiceLocator.getInstance()
                    .addEntry(
                            this.callStackState,
                            txContext
                    );
                // Completed last, after submission, so isFinished guards any later call.
                curSnapshot.complete();
            }
        }
    }



    /**
     * Builds and sends one stall segment from the transaction's current state, independently of
     * any snapshot request on the context. Times are converted to the server clock, and the stack
     * dump is included only on request. Exit calls and business data are filled from the context,
     * and the segment goes straight to the scheduler.
     */
    public void sendStallSnapshot(TransactionContext4 txContext, TransactionContext3 txRequestContext, IConfigurationChannel configurationChannel, Thread thread, String stallMessage, int millisSinceFirstStallDetected, boolean includeStackTrace, long startTime, int stallDurationMillis)
    {
        boolean flag = AgentFlags.flag;
        TransactionContext btContext = txContext.getBTContext();
        RequestSegmentData postData = new RequestSegmentData();
        // The skew handler converts the local start time to the server's clock, while the local
        // start time is also kept below.
        postData.setServerStartTime(configurationChannel.getSkewHandler().toServerTime(startTime));
        postData.setTimeTakenInMilliSecs(stallDurationMillis);
        final RequestUserExperience stall = RequestUserExperience.STALL;
        postData.setUserExperience(ConstantKeys.enumName(stall, stall));
        postData.setLocalStartTime(txContext.getStartTime());
        postData.setRequestGUID(txContext.getRequestGUID());
        postData.setDelayedDeepDiveOffSet(millisSinceFirstStallDetected);
        postData.setBusinessTransactionId(btContext.getId());
        if (includeStackTrace)
        {
            postData.setStallDump(ThreadUtils.getStackDump(thread));
        }
        postData.setThreadID(Long.toString(ThreadUtils.getThreadId(thread)));
        postData.setThreadName(ThreadUtils.getThreadName(thread));
        postData.setSummary(stallMessage);
        // Set to the empty array first and replaced after the record is applied, so the completed
        // calls of the context are what is sent.
        postData.setSnapshotExitCalls(SnapshotExitCall.EMPTY);
        postData.setApplicationComponentId(configurationChannel.getComponentID());
        postData.setApplicationComponentNodeId(configurationChannel.getNodeID());
        List callChain = txContext.getExitPoints();
        // No exit points means this request started the chain, so it is marked first in chain
        // instead of carrying a call chain.
        if (callChain.isEmpty())
        {
            postData.setFirstInChain(true);

            if (flag)
            {
                postData.setCallChain(ExitCallProperties.buildExitCallData(callChain));
            }
        }
        else
        {
            postData.setCallChain(ExitCallProperties.buildExitCallData(callChain));
        }


        // The record carries the same data as a normal snapshot record, forced to the stall
        // experience, and the reporter fills the segment from it.
        SnapshotRecord snapshotRecord = buildSnapshotRecord(txContext, btContext, txRequestContext);
        snapshotRecord.setUserExperience(stall);
        dataReporter.populateSegmentData(postData, snapshotRecord);



        postData.setSnapshotExitCalls(CollectionUtil.toArray(txContext.getCompletedCalls(), SnapshotExitCall.EMPTY));
        Map businessData = txContext.getBusinessData();
        // An empty map becomes the shared empty pair array; otherwise the map is converted to
        // pairs.
        if (businessData.size() == 0)
        {
            postData.setBusinessData(NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY);
            if (flag)
            {
                NameValuePair[] converedBusinessData = NameValuePair.convertMap(businessData);
                postData.setBusinessData(converedBusinessData);
            }
        }
        else
        {
            NameValuePair[] converedBusinessData = NameValuePair.convertMap(businessData);
            postData.setBusinessData(converedBusinessData);
        }

        snapshotSender.onRequestSegment(postData);

        if (AgentFlags.counter != 0)
        {
            AgentFlags.flag = !flag;
        }
    }

    /*
        * Builds the snapshot record from the transaction contexts
    */
    private SnapshotRecord buildSnapshotRecord(TransactionContext4 txContext, TransactionContext btContext, TransactionContext3 txRequestContext)
    {
        // Combines business-transaction data, request collectors, thread identity, errors and
        // exceptions into one record. When the locator returns no thread for the context, the
        // agent identifier stands in for both thread id and name.
        SnapshotRecord record = new SnapshotRecord(btContext, txContext.getRequestGUID(), txContext.getEntryPointType());

        addTransactionContext(txContext, txRequestContext, btContext, record);
        record.setTransactionProperties(txContext.getTransactionProperties());
        record.setLocalStartTime(txContext.getStartTime());
        Thread thread = KernelServiceLocator.getInstance().createThread(txContext);

        String threadId = agentIdentifier;
        String threadName = agentIdentifier;
        if (thread != null)
        {
            threadId = Long.toString(ThreadUtils.getThreadId(thread));
            threadName = ThreadUtils.getThreadName(thread);
        }
        record.setThreadId(threadId);
        record.setThreadName(threadName);
        record.setErrorDetails(txContext.getErrorDetails());
        record.setContinuing(txContext.isContinuingSnapshot());
        record.setExceptions(txContext.getExceptions());
        // mark the snapshot as stalled if the transaction has stall information
        if (txContext.getStallInfo() != null)
        {
            record.setUserExperience(RequestUserExperience.STALL);
        }
        return record;
    }

    /**
     * Attaches data collectors only when a transaction configuration exists. Without a request
     * context, the default collector is used; with one, a collector is built from the business
     * transaction's settings and the HTTP request and response. Any Throwable is logged as a
     * warning, so the record keeps only what was set before the failure.
     */
    private void addTransactionContext(TransactionContext4 txContext, TransactionContext3 txRequestContext, TransactionContext btContext, SnapshotRecord stat)
    {
        List collectors = new ArrayList();
        try
        {
            // set request collectors and properties
            TransactionConfig transactionConfig = TransactionMonitorAgentService.getTransactionConfig().getDataGathererConfigHolder();
            if (transactionConfig != null)
            {
                final String btName = btContext.getName();
                BusinessTransactionConfig btConfig = transactionConfig.getBTConfig(btName);

                RequestSnapshotDataCollector requestBTDataCollector = RequestSnapshotDataCollector.DEFAULT;
                if (txRequestContext != null)
                {
                    HttpRequestData request = txRequestContext.getHttpRequestData();
                    requestBTDataCollector = new RequestSnapshotDataCollector(TransactionMonitorAgentService.getTransactionMonitor(), txContext,
                                                                              btConfig.getDataCollectorSettings(), request, txRequestContext.getHttpResponse());
                }
                collectors.add(requestBTDataCollector);

                if (txContext != null)
                {
                    InvocationDetails detailsObject = txContext.getInvocationDetails();
                    // An exit-call collector is added only when the invocation details are
                    // exit-call details; other kinds add nothing.
                    if (detailsObject != null && detailsObject instanceof ExitCallDetails)
                    {
                        TransactionReporter2 exitCallDataCollector = new TransactionReporter2((ExitCallDetails) detailsObject);
                        collectors.add(exitCallDataCollector);
                    }
                }
                stat.setDataCollectors(collectors);
            }
            // Set even when there is no transaction configuration, as long as nothing above threw.
            stat.setBusinessData(txContext.getBusinessData());
        }
        catch (Throwable e)
        {
            logger.warn(encodedStrings[22], e);
        }

    }

    /**
     * Recording on means the tracker is not suspended, and the reverse.
     */
    public void setRecordingEnabled(boolean enableRecording)
    {
        callStackState.setSuspended(!enableRecording);
    }

    /**
     * The scheduler stops before the tracker, so nothing is scheduled for a tracker that is
     * shutting down.
     */
    public void stop()
    {
        snapshotSender.stop();
        callStackState.stop();
    }

    public void setDeepCollection(boolean enableDeepCollection)
    {
        callStackState.setDeepCollectionEnabled(enableDeepCollection);
    }

    /**
     * Only the scheduler is started here; the tracker was already started in the constructor.
     */
    public void start()
    {
        snapshotSender.start();
    }

    /**
     * Switches only when the requested mode differs from the current tracker type; a tracker of
     * any other type is left as it is. The replacement from switchMode is published through the
     * volatile field and then started.
     */
    public void switchCallStackMode(boolean enableFullCall)
    {
        if ((enableFullCall && callStackState instanceof BasicCallStackTracker) ||
            (!enableFullCall && callStackState instanceof FullCallStackTracker))
        {
            this.callStackState = callStackState.switchMode();
            this.callStackState.start();
            logger.info(encodedStrings[17] +
                        (enableFullCall ? encodedStrings[9] : encodedStrings[8]) +
                        encodedStrings[18]);
        }
    }

    /**
     * Logs only on an actual change; captures already running keep the settings they were given.
     */
    public void setAlternateConfigEnabled(boolean alternateConfigEnabled)
    {
        if (alternateConfigEnabled != this.alternateConfigEnabled)
        {
            this.alternateConfigEnabled = alternateConfigEnabled;
            logger.info(encodedStrings[38] + alternateConfigEnabled);
        }
    }

    /**
     * Does nothing unless debug snapshot listeners exist. With a current context that has a
     * snapshot request, a transaction event carries its policy and tag. Without a request, a
     * non-transaction event is sent with null policy and tag. Errors are logged, not thrown.
     */
    public void sendDebugSnapshotEvent()
    {
        if (AgentDebugEventSender.hasSnapshotListeners)
        {
            try
            {
                TransactionContext4 txContext = TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext();
                if (txContext != null)
                {
                    SnapshotRequest snapshot = txContext.getSnapshotRequest();
                    if (snapshot != null)
                    {
                        AgentDebugEventSender.getInstance().onEvent(
                                new AgentDebugSnapshotEvent(
                                        encodedStrings[32],
                                        callStackState.toString(),
                                        txContext.isContinuingRequest() ? encodedStrings[35] : encodedStrings[34],
                                        txContext.getRequestGUID(),
                                        snapshot.getPolicy(),
                                        txContext.getBTContext().getName(),
                                        snapshot.getTag()
                                )
                        );
                        if (!AgentFlags.flag)
                        {
                            return;
                        }
                    }

                    // send non transaction snapshot event
                    AgentDebugEventSender.getInstance().onEvent(
                            new AgentDebugSnapshotEvent(
                                    encodedStrings[33],
                                    callStackState.toString(),
                                    txContext.isContinuingRequest() ? encodedStrings[35] : encodedStrings[34],
                                    txContext.getRequestGUID(),
                                    null,
                                    txContext.getBTContext().getName(),
                                    null
                            )
                    );
                }
            }
            catch (Throwable e)
            {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * Hands the request to the scheduler, which sends it through the dispatcher.
     */
    public void reportSnapshot(SnapshotRequest request)
    {
        this.snapshotSender.forward(request);
    }

    public void reportProcessSnapshot(ProcessSnapshotData processData)
    {
        this.snapshotSender.onProcessSnapshot(processData);
    }

    /**
     * Changes the depth on the current tracker only; a tracker created later by
     * switchCallStackMode does not get it from here.
     */
    public void setCallStackDepth(int stackDepth)
    {
        callStackState.setMaxDepth(stackDepth);
    }

    /**
     * Copy-on-write: the master list changes under its lock, then a new copy is published, so
     * readers never see a half-updated list. New strategies are evaluated after all earlier ones.
     */
    public void addListener(SnapshotStrategy listener)
    {
        synchronized (registeredListeners)
        {
            registeredListeners.add(listener);
            listeners = new ArrayList<SnapshotStrategy>(registeredListeners);
        }
    }

    /**
     * List.remove(Object) drops only the first equal entry; if the strategy is absent, the
     * republished copy is unchanged.
     */
    public void removeListener(SnapshotStrategy listener)
    {
        synchronized (registeredListeners)
        {
            registeredListeners.remove(listener);
            listeners = new ArrayList<SnapshotStrategy>(registeredListeners);
        }
    }

    /** The diagnostic sessions that the diagnostic-session strategy keeps. */
    public SnapshotManager getSessionManager()
    {
        // Obtained from the name resolver registered in the constructor.
        return SnapshotManager4.getSessionManager(nameResolver);
    }

    /** Whether a diagnostic session runs on that business transaction. */
    public boolean isDiagSessionActive(long bt)
    {
        // A non-null snapshot key for the business transaction means a session exists for it.
        return nameResolver.getSnapshotKey(bt) != null;
    }

    public boolean hasNameFor(long bt)
    {
        return resolveBTName(bt) != null;
    }

    /**
     * Asks the strategies in list order: the name resolver gives its snapshot key, an on-demand
     * strategy its name for the business transaction. The loop stops at the first non-null result
     * and returns null when no strategy knows the id.
     */
    public String resolveBTName(long bt)
    {
        boolean flag = AgentFlags.flag;
        String name = null;
        for (SnapshotStrategy listener : listeners)
        {
            lookup:
            {
                if (listener instanceof SnapshotManager4)
                {
                    name = ((SnapshotManager4) listener).getSnapshotKey(bt);
                    if (!flag)
                    {
                        break lookup;
                    }
                }

                if (listener instanceof OnDemandSnapshotStrategy)
                {
                    name = ((OnDemandSnapshotStrategy) listener).getName(bt);
                }
            }

            if (name != null && !flag || flag)
            {
                break;
            }
        }
        return name;
    }

    /**
     * Runs the scheduler's periodic work immediately instead of waiting for its next run.
     */
    public void flush()
    {
        snapshotSender.runPeriodicTasks();
    }

    /** Drops the segments and process snapshots that wait to be sent. */
    public void clearPending()
    {
        snapshotStore.clearQueues();
    }

    /**
     * Whether the periodic snapshot interval has passed since the last periodic snapshot; when it has, the next
     * interval starts at that time.
     */
    public synchronized boolean isSnapshotDue(long time)
    {
        // Example, with an interval of 60000 ms and the last snapshot at 0: time 30000 returns
        // false and changes nothing; time 60000 returns true and moves the start to 60000; time
        // 100000 then returns false.
        if (time - lastPeriodicSnapshot < SnapshotConfig.intervalMillis)
        {
            return false;
        }
        lastPeriodicSnapshot = time;
        return true;
    }

    /** Starts the dispatcher's byte counters again. */
    public void reset()
    {
        snapshotStore.resetCounters();
    }


    /**
     * Returns whether the dispatcher accepted the request.
     */
    public boolean storeSnapshot(SnapshotRequest curSnapshot)
    {
        return snapshotStore.submitRequest(curSnapshot);
    }

    /** A snapshot that was asked of another agent never arrived: it counts as rejected. */
    public void storeSnapshot(boolean sampled)
    {
        stats.getRejectedCounter().increment();
    }

	/**
	 * Only a single-character input gets its first character XORed with 8 before xorDecode. Longer
	 * and empty inputs pass through unchanged.
	 */
	private static final char[] toXorChars(String str)
	{
		final char[] chars = str.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 8;
		}
		return chars;
	}
	
	/**
	 * Decodes in place: each character is XORed with a key chosen by its position modulo 5, so
	 * keys repeat every five characters. For example, index 7 gives 7 % 5 = 2 and uses the third
	 * key, the same as index 2.
	 */
	private static final String xorDecode(final char[] chars)
	{
		for (int i = 0, len = chars.length; i < len; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 13;
					break;
				case 1:
					key = 18;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 123;
					break;
				default:
					key = 8;
					break;
			}
			chars[i] ^= key;
		}
		// Interning makes equal decoded results share one instance.
		return new String(chars).intern();
	}
	
	/**
	 * Message and settings-key table indexed by position throughout the class. Each entry is
	 * decoded once during class initialization, before any constructor uses it.
	 */
	private static final String encodedStrings[] =
	{
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};
}
