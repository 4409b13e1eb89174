/*
 * Serves as the handler for messages from a proxied agent, turning each protobuf message into the
 * host agent's transaction, snapshot, error and metric records. The core flow is a two-step
 * exchange keyed by request ID. processBTInfoRequest resolves the business transaction, decides
 * snapshot and threshold settings, caches a SnapshotState in RequestResponseCache and returns a
 * BTInfoResponse. processBTDetails later finds that cached state, checks that the message IDs
 * match, records timing, errors, info-point metrics, exit-call metrics and any snapshot, then
 * finishes the cached entry. The two steps serialize on a per-request-ID lock string from
 * getRequestIDLock, and each one activates a transaction context that must be released through
 * resetCTC. setServiceContext must run before configure and start, because both read the stored
 * service context.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.Instrumentation;
import appdynamics.pb.PHPAgentProtobufs.BTDetails;
import appdynamics.pb.PHPAgentProtobufs.BTErrors;
import appdynamics.pb.PHPAgentProtobufs.BTIdentifier;
import appdynamics.pb.PHPAgentProtobufs.BTInfo;
import appdynamics.pb.PHPAgentProtobufs.BTInfoRequest;
import appdynamics.pb.PHPAgentProtobufs.BTInfoResponse;
import appdynamics.pb.PHPAgentProtobufs.BTMetrics;
import appdynamics.pb.PHPAgentProtobufs.BackendIdentifier;
import appdynamics.pb.PHPAgentProtobufs.BackendMetric;
import appdynamics.pb.PHPAgentProtobufs.ConfigRequest;
import appdynamics.pb.PHPAgentProtobufs.Correlation;
import appdynamics.pb.PHPAgentProtobufs.CustomMetric;
import appdynamics.pb.PHPAgentProtobufs.Error;
import appdynamics.pb.PHPAgentProtobufs.ErrorInfo;
import appdynamics.pb.PHPAgentProtobufs.ExceptionInfo;
import appdynamics.pb.PHPAgentProtobufs.ExceptionRecord;
import appdynamics.pb.PHPAgentProtobufs.HTTPRequestData;
import appdynamics.pb.PHPAgentProtobufs.InformationPointMetrics;
import appdynamics.pb.PHPAgentProtobufs.InstanceInfo;
import appdynamics.pb.PHPAgentProtobufs.InstanceTrackingInfo;
import appdynamics.pb.PHPAgentProtobufs.ProcessSnapshot;
import appdynamics.pb.PHPAgentProtobufs.RegisteredBackend;
import appdynamics.pb.PHPAgentProtobufs.SelfReResolution;
import appdynamics.pb.PHPAgentProtobufs.Snapshot;
import appdynamics.pb.PHPAgentProtobufs.SnapshotInfo;
import appdynamics.pb.PHPAgentProtobufs.UnRegisteredBT;
import appdynamics.pb.PHPAgentProtobufs.UnRegisteredRemoteBT;

import com.appdynamics.ee.agent.proxy.kernel.AbstractProxyKernel;
import com.fenvetra.protocol.BackendNames;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AppAgentException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CachedObjectInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointSpec;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractKeyedEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdEvaluation;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionCompletionHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TypedRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AbstractMetricService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallMetricService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.CachedErrorDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.PhpErrorRecordWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointProbe;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.LruMap;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotDataSummary;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.collections.ElementQueue;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Agent service and property listener whose most recently context-bound object is published
 * through the static instance. All shared collaborators are static finals resolved once at class
 * initialization, so every object of this class shares one registry, one set of counters and one
 * config handler.
 */
public class AgentProxyService implements ProxyServiceHandle, ServicePropertyListener
{
    // message table, decoded at class initialization
    private static final String[] strings = new String[65];

    /**
     * Static initializers run in textual order, so this block fills the table before any later
     * static field is set and before any method can read an entry. Keep it ahead of other static
     * initializers that might read the table.
     */
    static
    {
        for (int index = 0; index < strings.length; index++)
        {
            // Each slot runs its literal through toXorChars and then decodeString, so the stored
            // value is the decoded, interned form.
            strings[index] = decodeString(toXorChars(""));
        }
    }

    /**
     * The logger's name comes from the same two-step decoding as the table entries.
     */
    final static Logger logger = Logger.getLogger(decodeString(toXorChars("")));

    /**
     * Stays null until setServiceContext runs, so getInstance returns null before the service is
     * wired.
     */
    private static AgentProxyService instance;
    private AgentContext serviceContext;
    /**
     * These static finals are evaluated when the class is initialized, so the transaction monitor
     * and agent kernel must already be reachable then. An exception thrown here makes class
     * initialization fail, and later uses of the class then fail as well.
     */
    private static final BusinessTransactionRegistry btRegistry = TransactionMonitorAgentService.getTransactionMonitor().getBusinessTransactionRegistry();
    private static final AbstractEUMInterceptor loggerErrorMsgHandler = new AbstractEUMInterceptor();
    /**
     * Receives component-level exit-call reports in reportBackendExitCallMetrics, alongside the
     * per-transaction metric service. It is built on the same metric registry that custom metrics
     * use.
     */
    private static final ExitCallMetricService componentExitCallMethodDataHolder = new ExitCallMetricService(JavaAgent.getInstance().getAgentKernel().getLifeCycleManager().getMetricService().getMetricRegistry());
    private static final TransactionMonitor txMonitor = TransactionMonitorAgentService.getTransactionMonitor();

    /**
     * Maps a request ID's decimal text to one canonical String object, which getRequestIDLock
     * hands out as a monitor.
     */
    private static final BoundedCache<String, String> requestIDMap = RequestResponseCache.getPendingKeys();

    // tracks requested diagnostic sessions
    private static final SnapshotRequestCounter diagSessionReqCounter = (SnapshotRequestCounter) TypedRequestCounter.getDiagnosticCounter();
    /**
     * The slow and error counters act as limits: isLimited decides which flags go into the info
     * response, and tryAcquire gates triggered snapshots in processSnapshot.
     */
    private static final TypedRequestCounter slowRequestCounter = TypedRequestCounter.getSlowCounter();
    private static final TypedRequestCounter errorRequestCounter = TypedRequestCounter.getErrorCounter();

    /**
     * Serves getConfig, receives flag changes in servicePropertyChanged, and start registers it as
     * a config-data listener.
     */
    private static final ReflectionAccess configHandler = new ReflectionAccess();

    /**
     * Custom metrics from processCustomMetric are registered here. Each registration yields the
     * aggregator that takes the reported value.
     */
    private static final MetricRegistry customMetricAggregatorFactory = JavaAgent.getInstance().getAgentKernel().getLifeCycleManager().getMetricService().getMetricRegistry();

    /**
     * Always true here. It is protected, so a subclass may answer differently.
     */
    protected boolean isResponseTimeAndErrorReporter()
    {
        return true;
    }

    public static ReflectionAccess getConfigHandler()
    {
        return configHandler;
    }

    /**
     * The same strings[53] entry is also the service name under which configure registers the
     * first property listener.
     */
    public String getName()
    {
        return strings[53];
    }

    public static AgentProxyService getInstance()
    {
        return instance;
    }

    /**
     * Also publishes this object as the static instance. Must be called before configure and
     * start, which dereference serviceContext.
     */
    public void setServiceContext(AgentContext serviceContext)
    {
        instance = this;
        this.serviceContext = serviceContext;
    }

    public void configure(AgentConfigData agentConfig) throws AppAgentException
    {
        // The bridge starts from the agent properties before any listener is registered. If this
        // call throws, neither listener below gets registered.
        ZmqProxyBridge.start(agentConfig.getProperties());

        // Registers for key strings[14] under strings[53] and key strings[11] under strings[54].
        // servicePropertyChanged matches on these same two keys, so the key entries must stay in
        // step with it.
        serviceContext.getAgentServices().getConfigManager().registerConfigPropertyChangeListener(strings[53], new String[]{strings[14]}, this);
        serviceContext.getAgentServices().getConfigManager().registerConfigPropertyChangeListener(strings[54], new String[]{strings[11]}, this);
    }

    public void start() throws ServiceStartException
    {
        // From here on, configHandler receives config-data changes for strings[50].
        serviceContext.getAgentServices().getConfigManager().registerConfigDataChangeListener(strings[50], configHandler);
    }

    public void allServicesStarted()
    {
        // Flushes the proxy kernel once, after every agent service reports started.
        AbstractProxyKernel.getInstance().flush();
    }

    /**
     * Does nothing. The bridge started in configure and the listeners registered in configure and
     * start stay in place.
     */
    public void stop() throws ServiceStopException
    {
    }

    public void hotDisable()
    {
    }

    public void hotEnable()
    {
    }

    /**
     * The name argument is ignored, and the two key checks are independent. A key that matches
     * neither entry changes nothing.
     */
    @Override
    public void servicePropertyChanged(String name, String key, String value)
    {
        if (strings[14].equals(key))
        {
            logger.debug(strings[13] + key + strings[12] + value);
            // false is passed as the fallback value. The same boolean goes to both
            // ObjectMonitorConfig and configHandler so the two copies stay in step.
            boolean propertyValue = StringUtils.toBoolean(value, false);
            ObjectMonitorConfig.setInstanceCountEnabled(propertyValue);
            configHandler.setObjectMonitorFlag(propertyValue);
        }

        if (strings[11].equals(key))
        {
            logger.debug(strings[13] + key + strings[12] + value);
            // This key only updates configHandler's config flag. The object monitor is not
            // touched.
            boolean propertyValue = StringUtils.toBoolean(value, false);
            configHandler.setConfigFlag(propertyValue);
        }
    }

    /**
     * Turns a proxied custom metric into a registry metric and reports its value. The aggregator
     * is always AVERAGE, and each rollup or handling enum is mapped one to one, with a fixed
     * default for any other value.
     */
    @Override
    public void processCustomMetric(CustomMetric cm)
    {
        MetricAggregatorType metricAggregator = MetricAggregatorType.AVERAGE;
        MetricTimeRollupType metricTimeRollUp = null;
        MetricClusterRollupType metricClusterRollUp = null;
        MetricHoleHandlingType metricHoleHandling = null;

        // For example, an unlisted time rollup becomes AVERAGE, an unlisted cluster rollup becomes
        // INDIVIDUAL and an unlisted hole handling becomes REGULAR_COUNTER.
        switch (cm.getTimeRollup())
        {
            case CURRENT:
                metricTimeRollUp = MetricTimeRollupType.CURRENT;
                break;
            case SUM:
                metricTimeRollUp = MetricTimeRollupType.SUM;
                break;
            case AVERAGE:
                metricTimeRollUp = MetricTimeRollupType.AVERAGE;
                break;
            default:
                metricTimeRollUp = MetricTimeRollupType.AVERAGE;
        }

        switch (cm.getClusterRollup())
        {
            case COLLECTIVE:
                metricClusterRollUp = MetricClusterRollupType.COLLECTIVE;
                break;
            case INDIVIDUAL:
                metricClusterRollUp = MetricClusterRollupType.INDIVIDUAL;
                break;
            default:
                metricClusterRollUp = MetricClusterRollupType.INDIVIDUAL;
        }

        switch (cm.getHoleHandling())
        {
            case REGULAR_COUNTER:
                metricHoleHandling = MetricHoleHandlingType.REGULAR_COUNTER;
                break;
            case RATE_COUNTER:
                metricHoleHandling = MetricHoleHandlingType.RATE_COUNTER;
                break;
            default:
                metricHoleHandling = MetricHoleHandlingType.REGULAR_COUNTER;
        }

        Metric metric = null;
        MetricAggregator aggregator = null;
        try
        {
            metric = new Metric(cm.getName(),
                    metricAggregator,
                    metricTimeRollUp,
                    metricClusterRollUp,
                    metricHoleHandling);

            // The metric is registered by name on every call. If the registry throws either
            // definition exception, the error is logged and the value is dropped without being
            // reported.
            aggregator = customMetricAggregatorFactory.registerMetric(metric);
        }
        catch (DuplicateMetricException dme)
        {
            logger.error(strings[8]);
            return;
        }
        catch (MetricDefinitionException mde)
        {
            logger.error(strings[9]);
            return;
        }
        // Reached only after registration succeeded. The message's single value goes to the
        // aggregator the registry returned.
        aggregator.report(cm.getValue());
    }

    /**
     * Second half of the exchange: the agent reports a finished request. The method resolves or
     * creates the transaction, reconciles the cached SnapshotState according to the BT info state,
     * builds and activates a context, records start time, response time and errors, then handles
     * the snapshot, errors and info-point metrics. Exceptions are logged, not rethrown, and the
     * context is always released.
     */
    @Override
    public void processBTDetails(final BTDetails btDetails)
    {
        // Paired with recordElapsed at each exit. The distinct BTDETAILS tags show which path
        // ended the call, and the exception path also ends on BTDETAILS4.
        ProxyHealthCollector.markStart();

        TransactionContext4 ctc = null;

        BTInfoRequest btInfoReq = btDetails.getBtInfoRequest();
        long requestID = btInfoReq.getRequestID();

        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(BtDetailsDescriber.appendDetails(btDetails, null));
            }

            // Self-resolution is skipped only when a correlation is present and it sets
            // doNotSelfResolve. For example, no correlation gives true, and a correlation with
            // doNotSelfResolve=true gives false.
            boolean will_SelfResolveCrossAppCorrelation = !btInfoReq.hasCorrelation() || !btInfoReq.getCorrelation().getDoNotSelfResolve();

            // Unlike processBTInfoRequest, creation is allowed here, so a transaction not yet
            // known may be registered or discovered from the details.
            ResolvedTransaction resolvedTran = getOrCreateTransaction(btInfoReq, will_SelfResolveCrossAppCorrelation, true);
            if (resolvedTran == null)
            {
                logger.warn(AgentProxyService.strings[38]);
                // An unresolvable transaction still finishes the cached entry through the same
                // lookupResponse call used on the normal path, so the entry does not stay pending.
                RequestResponseCache.lookupResponse(requestID);
                ProxyHealthCollector.recordElapsed(ProxyHealthDataHolder.METRIC.BTDETAILS1);
                return;
            }

            long messageID = btInfoReq.getMessageID();

            SnapshotState snapshotState = null;
            BTInfoResponse btInfoResp = null;

            BTDetails.BTInfoState btInfoState = btDetails.getBtInfoState();
            // RESPONSE_NOT_RECEIVED means the agent went ahead without a response. The state is
            // created or reset and marked enabled under the request lock, and a later
            // processBTInfoRequest for the same ID then returns null. RESPONSE_RECEIVED requires
            // the cached response. Any other value carries on with no cached state and no
            // response.
            switch (btInfoState)
            {
                case RESPONSE_NOT_RECEIVED:
                    // Same per-request lock as processBTInfoRequest, so creating or resetting the
                    // state cannot interleave with an info request for this ID.
                    synchronized (getRequestIDLock(requestID))
                    {
                        snapshotState = RequestResponseCache.getResponse(requestID);

                        if (logger.isDebugEnabled())
                        {
                            logger.debug(AgentProxyService.strings[40] + requestID + AgentProxyService.strings[36] + messageID);
                        }

                        if (snapshotState == null || snapshotState.getBtInfoResponse() == null)
                        {
                            logger.warn(AgentProxyService.strings[37] + requestID + AgentProxyService.strings[34]);

                            snapshotState = new SnapshotState();
                            RequestResponseCache.putResponse(requestID, snapshotState);
                        }
                        else
                        {
                            // An existing response means the bookkeeping from the earlier decision
                            // is finished and cleared before the state is reused.
                            resetOldBTInfo(requestID, snapshotState);
                        }
                        snapshotState.setEnabled(true);
                    }
                    break;
                case RESPONSE_RECEIVED:
                    // the state can be missing after an agent restart
                    if (((snapshotState = RequestResponseCache.getResponse(requestID)) == null) || (snapshotState.getBtInfoResponse() == null))
                    {
                        logger.error(AgentProxyService.strings[35] + requestID + AgentProxyService.strings[42]);
                        ProxyHealthCollector.recordElapsed(ProxyHealthDataHolder.METRIC.BTDETAILS2);
                        return;
                    }
                    btInfoResp = snapshotState.getBtInfoResponse();

                    // avoid pairing with stale data
                    if (btInfoResp.getMessageID() != messageID)
                    {
                        logger.error(AgentProxyService.strings[43] + requestID +
                                AgentProxyService.strings[39] + btInfoResp.getMessageID() + AgentProxyService.strings[33] + messageID);
                        RequestResponseCache.lookupResponse(requestID);
                        ProxyHealthCollector.recordElapsed(ProxyHealthDataHolder.METRIC.BTDETAILS3);
                        return;
                    }
                    break;
                default:
            }

            // When self-resolution was skipped, the correlator is run on the last exit point of
            // the correlation chain instead.
            if (!will_SelfResolveCrossAppCorrelation)
            {
                List exitPoints = resolvedTran.exitPoints;
                if (exitPoints != null)
                {
                    ExitPointEntry lastExitPointEntry = (ExitPointEntry) exitPoints.get(exitPoints.size() - 1);
                    String exitKey = lastExitPointEntry.getId();
                    TransactionExitPointType exitType = lastExitPointEntry.getExitPointType();
                    TransactionMonitorAgentService.getTransactionMonitor().getExitCallCorrelator().correlate(exitKey, exitPoints, exitType);
                }
            }

            // cache the cross app correlation backend id
            if (btInfoReq.hasCrossAppCorrelationBackendId())
            {
                long crossAppCorrelationBackendId = btInfoReq.getCrossAppCorrelationBackendId();
                // Same marking as processSelfBackendReResolution: the backend ID is flagged as
                // pending in the exit-call cache.
                AbstractExitCallInterceptor.getCache().markPendingBackend(Long.valueOf(crossAppCorrelationBackendId));
            }

            // Activates a fresh context on the transaction monitor. The finally block's resetCTC
            // clears and releases it on every path after this point.
            ctc = getCTC(resolvedTran, btInfoReq);

            TransactionContext t = resolvedTran.transaction;

            BTMetrics btMetrics = btDetails.getBtMetrics();
            SnapshotInfo snapshotInfo = btDetails.hasSnapshotInfo() ? btDetails.getSnapshotInfo() : null;

            // set start time
            setStartTime(ctc, btMetrics, snapshotInfo);

            // record response time and errors
            reportBTMetric(t, ctc, btMetrics);

            if (logger.isDebugEnabled())
            {
                logger.debug(printBTDetailsSummary(t, btDetails, btInfoResp, ctc));
            }

            // if we have a snapshot, pass it along
            if ((snapshotInfo != null) && (t.getId() > 0))
            {
                processSnapshot(requestID, snapshotState, snapshotInfo, t, ctc);
            }

            // agent reported errors
            if (btDetails.hasErrors())
            {
                reportBTErrors(btDetails.getErrors());
            }

            // agent reported info point metrics
            if (btDetails.getInfoPointMetricsCount() > 0)
            {
                reportInfoPointMetrics(btDetails.getInfoPointMetricsList());
            }

            // Only the RESPONSE_RECEIVED path finishes the cached entry here. The enabled state
            // left by the RESPONSE_NOT_RECEIVED path stays cached.
            if (btInfoState == BTDetails.BTInfoState.RESPONSE_RECEIVED)
            {
                RequestResponseCache.lookupResponse(requestID);
            }
        }
        catch (Exception e)
        {
            // Any failure is logged with its stack trace and swallowed. The finally block still
            // releases the context, and BTDETAILS4 is recorded.
            logger.error(AgentProxyService.strings[41], e);
        }
        finally
        {
            resetCTC(ctc);
        }

        ProxyHealthCollector.recordElapsed(ProxyHealthDataHolder.METRIC.BTDETAILS4);
    }

    @Override
    public void processSelfBackendReResolution(SelfReResolution selfBackendReResolution)
    {
        // The agent asks for a backend to be resolved again. Its ID is flagged as pending in the
        // shared exit-call cache.
        AbstractExitCallInterceptor.getCache().markPendingBackend(selfBackendReResolution.getBackendId());
    }

    private void setStartTime(TransactionContext4 ctc, BTMetrics btMetrics, SnapshotInfo snapshotInfo)
    {
        TransactionCompletionHandler handler = ctc.getCompletionHandler();
        // set start time from BTMetrics
        if (btMetrics.hasTimestamp())
        {
            handler.setStartTime(btMetrics.getTimestamp());
        }
        // set start time from SnapshotInfo->Snapshot
        else if (snapshotInfo != null)
        {
            Snapshot snapshot = snapshotInfo.getSnapshot();
            handler.setStartTime(snapshot.getTimestamp());
        }
        // otherwise the start time stays at whatever default value the CTC has
    }

    /**
     * Converts a process snapshot into ProcessSnapshotData with a summary, an allocation graph, a
     * call graph and BT calls, then reports it to the snapshot service. A negative snapshot
     * request ID needs no pending request, and its summary uses the snapshot's own timestamp. A
     * non-negative ID needs a current request in SnapshotRequestQueue and uses that request's
     * timestamp.
     */
    @Override
    public void processProcSnapshot(final ProcessSnapshot procSnapshot)
    {
        // Read before branching. For a negative snapshot request ID the value is ignored.
        final ProcessSnapshotNodeRequest request = SnapshotRequestQueue.getCurrentRequest();
        final String compressedSnapshot;

        if (procSnapshot.getSnapshotRequestID() < 0)
        {
            // generate a string with the server timestamp
            long serverTime = txMonitor.getConfigurationChannel().getSkewHandler().toServerTime(procSnapshot.getTimestamp());
            // The summary text is a fixed prefix followed by Date.toString of the skew-corrected
            // server time.
            compressedSnapshot = (AgentProxyService.strings[55] + (new Date(serverTime)));
        }
        else if (request != null)
        {
            // generate a string with the server timestamp
            long serverTime = txMonitor.getConfigurationChannel().getSkewHandler().toServerTime(request.getTimestamp());
            compressedSnapshot = (AgentProxyService.strings[58] + (new Date(serverTime)));
        }
        else
        {
            // no snapshot request has been made
            logger.warn(AgentProxyService.strings[57] + procSnapshot.getSnapshotRequestID());
            // Returns before the try block, so the finally block, which clears the current
            // request, does not run here.
            return;
        }

        final ProcessSnapshotData data = new ProcessSnapshotData();

        try
        {
            // first do the summary
            ProcessSnapshotDataSummary dataSummary = new ProcessSnapshotDataSummary();
            data.setProcessSnapshotDataSummary(dataSummary);

            dataSummary.setSummary(compressedSnapshot);

            // now do the allocation data
            ProcessAllocationGraphData allocData = new ProcessAllocationGraphData();
            data.setAllocationData(allocData);
            ProcessAllocationGraph allocGraph = new ProcessAllocationGraph();
            allocData.setAllocationGraph(allocGraph);
            List allocationElements = procSnapshot.getProcessAllocationGraph().getAllocationElementsList();
            // The roots are taken to be the first rootAllocElemCount entries of the converted
            // queue. For example, 5 elements with 2 roots give roots queue[0] and queue[1] and a
            // total count of 5.
            int rootAllocElemCount = procSnapshot.getProcessAllocationGraph().getNumOfRootElements();

            // The total count is set even for an empty list. Roots, queue and root count are set
            // only when elements exist.
            allocGraph.setTotalElementCount(allocationElements.size());

            CallElementConverter allocConverter = new CallElementConverter(allocationElements);

            if (!allocationElements.isEmpty())
            {
                ElementQueue allocElementQueue = allocConverter.convertAllocationElements();
                AllocationElement[] roots = new AllocationElement[rootAllocElemCount];

                for (int i = 0; i < rootAllocElemCount; i++)
                {
                    roots[i] = (AllocationElement) allocElementQueue.get(i);
                }
                allocGraph.setRoots(roots);
                allocGraph.setAllocationElementQueue(allocElementQueue);
                allocGraph.setNumRoots(rootAllocElemCount);
            }

            // now do the call graph
            ProcessCallGraphData callData = new ProcessCallGraphData();
            data.setSnapshotData(callData);
            ProcessCallGraph callGraph = new ProcessCallGraph();
            callData.setCallGraph(callGraph);

            if (procSnapshot.getBtCallsCount() > 0)
            {
                // BT calls are converted and attached only when the snapshot carries any.
                data.setBtCalls(PythonErrorConfigMapper.toBtCalls(procSnapshot.getBtCallsList()));
            }

            List callElements = procSnapshot.getProcessCallGraph().getCallElementsList();
            int rootCallElemCount = procSnapshot.getProcessCallGraph().getNumOfRootElements();
            long snapshotRequestID = procSnapshot.getSnapshotRequestID();

            callGraph.setTotalElementCount(callElements.size());

            // No transaction context is passed here, unlike processSnapshot. The queue is built
            // with true, where processSnapshot passes false.
            CallElementConverter callConverter = new CallElementConverter(callElements, null);

            if (!callElements.isEmpty())
            {
                ElementQueue callQueue = callConverter.buildQueue(true);
                CallElement[] cRoots = new CallElement[rootCallElemCount];

                for (int i = 0; i < rootCallElemCount; i++)
                {
                    cRoots[i] = (CallElement) callQueue.get(i);
                }

                callGraph.setRoots(cRoots);
                callGraph.setCallElementQueue(callQueue);
                callGraph.setNumRoots(rootCallElemCount);
            }

            // These summary fields are filled after the graphs because the time taken is computed
            // from the finished call data.
            dataSummary.setSnapshotRequestID(snapshotRequestID);
            dataSummary.setApplicationComponentId(txMonitor.getConfigurationChannel().getComponentID());
            dataSummary.setApplicationComponentNodeId(txMonitor.getConfigurationChannel().getNodeID());
            // The application ID arrives as text from the configuration channel and is parsed to a
            // long.
            dataSummary.setApplicationId(StringUtils.parseLong(txMonitor.getConfigurationChannel().getApplicationID()));
            dataSummary.setHasDeepDiveData(true);
            dataSummary.setHasDeepDiveAllocationData(true);
            dataSummary.setRequestGUID(procSnapshot.getGuid());
            dataSummary.setTimeTakenInMilliSecs(SnapshotRequestQueue.totalTimeSpent(callData));
            dataSummary.setServerStartTime(txMonitor.getConfigurationChannel().getSkewHandler().toServerTime(procSnapshot.getTimestamp()));
            dataSummary.setLocalStartTime(procSnapshot.getTimestamp());

            // Exactly one transaction property is attached: the process ID under the strings[56]
            // key.
            NameValuePair[] properties = new NameValuePair[1];
            properties[0] = new NameValuePair(AgentProxyService.strings[56], String.valueOf(procSnapshot.getProcessID()));
            data.setTransactionProperties(properties);

            RequestResponseCache.getSnapshotService().reportProcessSnapshot(data);
        }
        catch (Exception e)
        {
            // Conversion or reporting failures are logged and swallowed. The finally block still
            // runs.
            logger.error(AgentProxyService.strings[61], e);
        }
        finally
        {
            // clear the current request for non-negative request ids
            long snapshotRequestID = procSnapshot.getSnapshotRequestID();
            // Negative-ID snapshots never clear the queue, so a pending non-negative request
            // survives them.
            if (snapshotRequestID >= 0)
            {
                SnapshotRequestQueue.clearCurrentRequest();
                if (logger.isDebugEnabled())
                {
                    logger.debug(AgentProxyService.strings[60] + snapshotRequestID);
                }
            }
            else if (logger.isDebugEnabled())
            {
                logger.debug(AgentProxyService.strings[59]);
            }
        }
    }

    @Override
    public void processAppException(final ExceptionInfo protoAppExcpInfo)
    {
        // Thin wrapper: timing and ERRORS recording happen inside reportAppException.
        reportAppException(protoAppExcpInfo);
    }

    /**
     * Feeds each reported class instance entry, with its name, count and size, into the memory
     * object monitor. The second constructor argument is always null. An empty list tracks
     * nothing.
     */
    @Override
    public void processInstanceTrackingData(final InstanceTrackingInfo iti)
    {
        CachedObjectInfo obj = null;
        MemoryObjectMonitor objMonitrOutSvc = ObjectMonitorService.getMemoryManager();

        for (int i = 0; i < iti.getInstancesCount(); i++)
        {
            InstanceInfo instance = iti.getInstances(i);
            obj = new CachedObjectInfo(instance.getName(), null, instance.getCount(), instance.getSize());
            objMonitrOutSvc.trackEntry(obj);
        }
    }

    /**
     * Called only when debug logging is on. Without a response, it returns short text with the
     * transaction ID. Otherwise dynamicChange is true when the current slow threshold differs from
     * the one sent in the response. For example, 500 sent and 600 now gives true.
     */
    private String printBTDetailsSummary(TransactionContext t, BTDetails btDetails, BTInfoResponse btInfoResp, TransactionContext4 ctc)
    {
        if (btInfoResp == null)
        {
            return AgentProxyService.strings[44] + t.getId();
        }

        BTCurrentMinuteThresholds bttt = txMonitor.getThresholdEvaluator().getThresholds(t);

        boolean dynamicChange = ((bttt != null) && (btInfoResp.getCurrentSlowThreshold() != bttt.getSlowThreshold()));

        return BtDetailsDescriber.appendDetailsWithResponse(btDetails, null, btInfoResp, dynamicChange, ctc.getErrorInfo().getResult().name()).toString();
    }

    /**
     * Evaluates the response time against the thresholds and keeps only SLOW or EXTREMELY_SLOW
     * results on the context. An error flag is marked before recordCompletion, so the completion
     * sees it. The order is then completion, then the kernel BT report, then per-backend exit
     * calls.
     */
    private void reportBTMetric(TransactionContext t, TransactionContext4 ctc, BTMetrics btMetrics)
    {
        int responseTime = btMetrics.getTimeTaken();

        // add slow/very slow message
        ThresholdEvaluation thresholdEval = TransactionMonitorAgentService.getTransactionMonitor().getThresholdEvaluator().evaluate(t, responseTime);
        if (thresholdEval != null)
        {
            switch (thresholdEval.getResult())
            {
                case SLOW:
                case EXTREMELY_SLOW:
                    ctc.setThresholdEvaluation(thresholdEval);
                    break;
                default:
            }
        }

        if (btMetrics.getIsError())
        {
            ctc.getCompletionHandler().getErrorTracker().markError();
        }

        ctc.getCompletionHandler().recordCompletion(ctc, null, responseTime);

        AbstractProxyKernel.getInstance().reportBtMetrics(ctc, btMetrics);

        reportBackendExitCallMetrics(t, btMetrics.getBackendMetricsList());
    }

    /**
     * Baseline reply that echoes the message and request IDs with every snapshot flag false.
     * processBTInfoRequest builds on it and also returns a fresh one on failure.
     */
    private BTInfoResponse.Builder makeNoSnapshotRequiredBTInfoResponse(int messageID, long requestID)
    {
        BTInfoResponse.Builder btInfoResponse = BTInfoResponse.newBuilder();
        btInfoResponse.setMessageID(messageID);
        btInfoResponse.setRequestID(requestID);
        btInfoResponse.setIsSnapshotRequired(false);
        btInfoResponse.setSendSnapshotIfError(false);
        btInfoResponse.setSendSnapshotIfContinuing(false);

        return btInfoResponse;
    }

    @Override
    public byte[] getConfig(ConfigRequest configRequest)
    {
        // Config bytes come from configHandler. No state in this class is involved.
        return configHandler.getConfig(configRequest);
    }

    /**
     * First half of the exchange: the agent asks whether to snapshot a starting request. Under the
     * per-request lock, it cancels listed results, creates or reuses the cached SnapshotState,
     * resolves the transaction without creating one, and fills thresholds, average response time
     * and snapshot flags into the response. It returns null when processBTDetails has already
     * enabled this request's state. Exceptions produce a plain no-snapshot reply.
     */
    @Override
    public BTInfoResponse processBTInfoRequest(final BTInfoRequest btInfoReq)
    {
        // The outer finally records BTINFOREQUEST5 on every return, so paths that also record
        // their own tag are timed twice.
        ProxyHealthCollector.markStart();

        try
        {
            // check for results to cancel
            for (long resultIdForCancelledRequest : btInfoReq.getTransactionsToCancelList())
            {
                SnapshotState canceledSnapshot = RequestResponseCache.lookupResponse(resultIdForCancelledRequest);
                resetOldBTInfo(resultIdForCancelledRequest, canceledSnapshot);
            }

            boolean snapshotRequired = false;
            long requestID = btInfoReq.getRequestID();
            int messageId = btInfoReq.getMessageID();

            SnapshotState snapshotState = null;

            TransactionContext4 ctc = null;

            // Pre-filled with all snapshot flags false and changed step by step below. Early exits
            // return it nearly untouched.
            BTInfoResponse.Builder btInfoResp = makeNoSnapshotRequiredBTInfoResponse(messageId, requestID);

            try
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(BtDetailsDescriber.appendInfoRequest(btInfoReq, null));
                }

                // The whole decision runs under the lock shared with processBTDetails, so a state
                // cannot be enabled there while it is being decided here.
                synchronized (getRequestIDLock(requestID))
                {
                    snapshotState = RequestResponseCache.getResponse(requestID);
                    // The first message for a request ID creates and caches a fresh state.
                    if (snapshotState == null)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(AgentProxyService.strings[4] + requestID + AgentProxyService.strings[1] + messageId);
                        }
                        snapshotState = new SnapshotState();
                        RequestResponseCache.putResponse(requestID, snapshotState);
                    }
                    else
                    {
                        // An enabled state means processBTDetails already handled this request as
                        // RESPONSE_NOT_RECEIVED, so the entry is finished and no reply is given.
                        if (snapshotState.isEnabled())
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug(AgentProxyService.strings[3] + requestID + AgentProxyService.strings[1] + messageId);
                            }
                            RequestResponseCache.lookupResponse(requestID);
                            ProxyHealthCollector.recordElapsed(ProxyHealthDataHolder.METRIC.BTINFOREQUEST2);
                            return null;
                        }

                        // a newer message for this request has already been answered
                        if (snapshotState.getBtInfoResponse().getMessageID() > messageId)
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug(AgentProxyService.strings[7] + requestID);
                            }

                            BTInfoResponse light = btInfoResp.build();
                            ProxyHealthCollector.recordElapsed(ProxyHealthDataHolder.METRIC.BTINFOREQUEST3);
                            return light;
                        }

                        // Message IDs above 1 clear the earlier decision's snapshot bookkeeping
                        // before deciding again. Message 1 reuses the state as it is.
                        if (messageId > 1)
                        {
                            resetOldBTInfo(requestID, snapshotState);
                        }
                    }

                    // Lookup only: no self-resolution and no creation happen here.
                    ResolvedTransaction tres = getOrCreateTransaction(btInfoReq, false, false);

                    // If no transaction is found and registered plus pending transactions have
                    // reached the limit, the fallback transaction named by strings[0] with the
                    // default entry point type is used. For example, a limit of 200 with 150
                    // registered and 50 pending selects the fallback.
                    if ((tres == null) && (btRegistry.getRegisteredCount() + btRegistry.getPendingCount() >= txMonitor.getTransactionLimit()))
                    {
                        TransactionContext svcTrans = btRegistry.findTransaction(AgentProxyService.strings[0], KernelServiceLocator.getInstance().getDefaultEntryPointType());
                        if ((svcTrans != null) && !txMonitor.isLimitDisabled())
                        {
                            tres = new ResolvedTransaction(svcTrans);
                            if (tres != null)
                            {
                                // Marks the state eligible and records the fallback transaction's
                                // ID. resetOldBTInfo later uses that ID in place of the state's
                                // timestamp.
                                snapshotState.setEligible(true);
                                snapshotState.setLastUpdate(tres.transaction.getId());
                            }
                        }
                    }

                    if (tres == null)
                    {
                        if (logger.isDebugEnabled())
                            logger.debug(AgentProxyService.strings[6]);

                        // No transaction: the reply is built from the state with no snapshot flags
                        // set.
                        BTInfoResponse btInfoRespSummary = snapshotState.buildBtInfoResponse(btInfoResp);
                        ProxyHealthCollector.recordElapsed(ProxyHealthDataHolder.METRIC.BTINFOREQUEST4);
                        return btInfoRespSummary;
                    }

                    TransactionContext t = tres.transaction;
                    // Holds the transaction ID. It is the key passed to the slow and error
                    // counters below.
                    long requestTime = t.getId();

                    // -1 means the evaluator has no thresholds, and the matching response fields
                    // are then left unset.
                    int slowThreshold = -1;
                    int veryslowThreshold = -1;
                    BTCurrentMinuteThresholds bttt = txMonitor.getThresholdEvaluator().getThresholds(t);
                    if (bttt != null)
                    {
                        slowThreshold = bttt.getSlowThreshold();
                        veryslowThreshold = bttt.getVerySlowThreshold();
                    }

                    ctc = getCTC(tres, btInfoReq);

                    // Only requests that are not continuing get the last minute's average. For
                    // example, 3000 ms summed over 6 calls gives 500.0. The check on the call
                    // count keeps a zero count from dividing.
                    if (!ctc.isContinuingRequest())
                    {
                        AbstractMetricService metricService = t.getMetricService();
                        if (metricService.getCallCount().getSum() > 0)
                        {
                            btInfoResp.setAverageResponseTimeForLastMinute((double) metricService.getResponseTime().getSum() / metricService.getCallCount().getSum());
                        }
                    }

                    // BT is not allowed, so act invisible beyond this point
                    if (txMonitor.isTransactionExcluded(t.getName(), t.getEntryPointType()))
                    {
                        // Snapshots are disabled on the context, and the plain reply is returned
                        // before snapshotState.begin.
                        ctc.setSnapshotEnabled(false);

                        if (logger.isDebugEnabled())
                        {
                            logger.debug(AgentProxyService.strings[5]);
                        }

                        BTInfoResponse quickResp = snapshotState.buildBtInfoResponse(btInfoResp);
                        return quickResp;
                    }

                    // Records the transaction ID and whether this request is not continuing,
                    // before any snapshot decision.
                    snapshotState.begin(t.getId(), !ctc.isContinuingRequest());

                    // check if snapshot is needed
                    if (!ctc.isContinuingRequest())
                    {
                        if (btInfoReq.hasIncomingCrossAppSnapshotEnabled())
                        {
                            // The incoming cross-app snapshot setting is applied before
                            // resolveSnapshotDecision is called.
                            txMonitor.getCrossAppSettings().setIncomingSnapshotEnabled(btInfoReq.getIncomingCrossAppSnapshotEnabled());
                        }

                        SnapshotConfig2 config = RequestResponseCache.getSnapshotService().resolveSnapshotDecision(ctc);
                        // The policy is stored even when the decision is disabled, so the state
                        // always holds the latest decision.
                        snapshotState.setPolicy(config);
                        if (config.isEnabled())
                        {
                            snapshotRequired = true;
                            btInfoResp.setIsSnapshotRequired(true);
                            snapshotState.setActive(true);
                            snapshotState.setPolicy(config);
                            // For diagnostic-session and cross-app policies, the counter value is
                            // kept as elapsed time. resetOldBTInfo completes the counter only when
                            // that value is positive.
                            if ((config.getPolicy() == SnapshotPolicy.DIAGNOSTIC_SESSION) || (config.getPolicy() == SnapshotPolicy.CROSS_APP_POLICY))
                            {
                                snapshotState.setElapsedTime(diagSessionReqCounter.getCounter());
                            }

                            BTInfoResponse bigResp = snapshotState.buildBtInfoResponse(btInfoResp);
                            // A required snapshot returns right away, so threshold values and the
                            // error-snapshot flag are not sent with it.
                            return bigResp;
                        }
                    }
                    else
                    {
                        // Continuing requests skip the snapshot decision and instead ask the agent
                        // to send a snapshot for the continuation.
                        assert btInfoReq.hasCorrelation() : AgentProxyService.strings[2];
                        btInfoResp.setSendSnapshotIfContinuing(true);
                    }

                    // Each threshold is sent only when it exists and the slow counter does not
                    // limit this transaction ID.
                    if ((slowThreshold != -1) && !slowRequestCounter.isLimited(requestTime))
                    {
                        btInfoResp.setCurrentSlowThreshold(slowThreshold);
                    }
                    if ((veryslowThreshold != -1) && !slowRequestCounter.isLimited(requestTime))
                    {
                        btInfoResp.setCurrentVerySlowThreshold(veryslowThreshold);
                    }

                    // Error snapshots are offered only while the error counter allows them for
                    // this ID.
                    if (!errorRequestCounter.isLimited(requestTime))
                    {
                        btInfoResp.setSendSnapshotIfError(true);
                    }

                    // send reply
                    BTInfoResponse r = snapshotState.buildBtInfoResponse(btInfoResp);
                    return r;
                }
            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
                if (snapshotRequired)
                {
                    resetOldBTInfo(requestID, snapshotState);
                }

                return makeNoSnapshotRequiredBTInfoResponse(messageId, requestID).build();
            }
            finally
            {
                // Runs on every return, including null and early replies. resetCTC tolerates a
                // null context.
                resetCTC(ctc);
            }
        }
        finally
        {
            ProxyHealthCollector.recordElapsed(ProxyHealthDataHolder.METRIC.BTINFOREQUEST5);
        }
    }

    /**
     * putIfAbsent returns the value already present, so callers with the same ID get the same
     * String object as long as the entry stays in the map. For example, two threads with ID 42:
     * the first inserts "42" and gets its own string, and the second gets the first thread's
     * string.
     */
    private String getRequestIDLock(long requestID)
    {
        String res = String.valueOf(requestID);
        String raceWinner = requestIDMap.putIfAbsent(res, res);
        if (raceWinner == null)
        {
            return res;
        }

        return raceWinner;
    }

    /**
     * Finishes a state's snapshot bookkeeping and returns it to defaults. The state goes to
     * processResponse first. Then, if elapsed time is positive, the diagnostic counter is
     * completed against the last update when the state is eligible, or against its timestamp
     * otherwise. A null state is logged and ignored.
     */
    private void resetOldBTInfo(long requestID, SnapshotState snapshotState)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(AgentProxyService.strings[64] + requestID);
        }
        if (snapshotState == null)
        {
            logger.debug(AgentProxyService.strings[63]);
            return;
        }

        RequestResponseCache.processResponse(snapshotState);
        if (snapshotState.getElapsedTime() > 0)
        {
            long lastUpdate = (snapshotState.isEligible() ? snapshotState.getLastUpdate() : snapshotState.getTimestamp());
            diagSessionReqCounter.completeIfUnchanged(lastUpdate, snapshotState.getElapsedTime());
        }

        snapshotState.setPolicy(SnapshotConfig2.defaultInstance);
        snapshotState.setActive(false);
        snapshotState.setElapsedTime(0L);

        snapshotState.setEligible(false);
        snapshotState.setLastUpdate(-1L);
    }

    /**
     * Returns null when no linked process snapshot GUIDs exist. Otherwise it joins them in order,
     * appending the separator literal before every entry after the first.
     */
    private final String processSnapshotGUIDsToString(Snapshot snapshot)
    {
        final int count = snapshot.getProcessSnapshotGUIDsCount();

        if (count <= 0)
        {
            return null;
        }

        final StringBuilder guidsList = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            if (i != 0)
            {
                guidsList.append("");
            }

            guidsList.append(snapshot.getProcessSnapshotGUIDs(i));
        }

        return guidsList.toString();
    }

    /**
     * Handles the snapshot attached to BT details. Errors and exceptions are reported first,
     * whatever the limits. Unless the trigger is REQUIRED, exclusion and the per-trigger counters
     * decide whether to keep it. The context is then set up for tracing, the call graph and HTTP
     * name-value pairs are built, and everything is stored through snapshotState.recordSnapshot.
     */
    private void processSnapshot(long requestID, SnapshotState snapshotState, SnapshotInfo snapshotInfo, TransactionContext t, TransactionContext4 ctc)
    {
        try
        {
            Snapshot snapshot = snapshotInfo.getSnapshot();

            long transID = t.getId();

            if (snapshot.hasErrorInfo())
            {
                processErrorInfo(snapshot.getErrorInfo());
            }
            if (snapshot.hasExceptionInfo())
            {
                processExceptionInfo(snapshot.getExceptionInfo());
            }

            // the trigger tells why this snapshot was collected;
            // unless it is required, check the limits before other actions
            SnapshotInfo.Trigger trigger = snapshotInfo.getTrigger();

            if (trigger != SnapshotInfo.Trigger.REQUIRED)
            {
                // Excluded transactions drop triggered snapshots, although their errors were
                // already reported above.
                if (txMonitor.isTransactionExcluded(t.getName(), t.getEntryPointType()))
                {
                    logger.info(AgentProxyService.strings[29] + requestID + AgentProxyService.strings[23] + transID + AgentProxyService.strings[22]);
                    return;
                }

                SnapshotConfig2 config = SnapshotConfig2.defaultInstance;

                switch (trigger)
                {
                    case CONTINUING:
                        // A continuing trigger takes its config from
                        // TriggeredSnapshotConfig.create(), with no counter check.
                        config = TriggeredSnapshotConfig.create();
                        break;
                    case SLOW:
                        // Only when the slow counter grants a slot for this BT is the context
                        // marked slow, with the error info message as its stall message.
                        if (slowRequestCounter.tryAcquire(ctc.getBusinessTransaction().getId()))
                        {
                            // override the current slow threshold message
                            ctc.setStallSnapshotMessage(ctc.getErrorInfo().getMessage());
                            ctc.setSlow(true);

                            config = new SnapshotConfig2(true, ctc.getErrorInfo().getMessage(), SnapshotPolicy.INFLIGHT_SLOW_SESSION, null, null);
                        }
                        break;
                    case ERROR:
                        // Needs at least one recorded error and an error-counter slot. The first
                        // error's message becomes the snapshot message.
                        if (ctc.hasErrors() && errorRequestCounter.tryAcquire(ctc.getBusinessTransaction().getId()))
                        {
                            config = new SnapshotConfig2(true, ctc.getErrors().get(0).getMessage(), SnapshotPolicy.ERROR_SAMPLING, null, null);
                        }
                        break;
                    default:
                        break;
                }

                // A trigger whose config stays disabled, whether from an unlisted trigger or a
                // refused counter, is logged and dropped.
                if (!config.isEnabled())
                {
                    if (logger.isInfoEnabled())
                        logger.info(AgentProxyService.strings[29] + requestID + AgentProxyService.strings[23] + transID + AgentProxyService.strings[30] + trigger.toString() + AgentProxyService.strings[26]);
                    return;
                }
                else
                {
                    // An accepted triggered snapshot is set to be taken, the state is made
                    // inactive, and the policy is replaced by the trigger's config.
                    ctc.setTakeSnapshot(true);
                    snapshotState.setActive(false);
                    snapshotState.setPolicy(config);
                }
            }

            // register snapshot for tracing
            ctc.setSnapshotEnabled(true);
            ctc.setRequestId(requestID);
            ctc.setRequestGuid(snapshot.getSnapshotGUID());
            // The upstream cross-app snapshot GUID is stored only when present.
            if (snapshot.hasUpstreamCrossAppSnapshotGUID())
                txMonitor.getCrossAppSettings().setUpstreamSnapshotGuid(snapshot.getUpstreamCrossAppSnapshotGUID());

            if (logger.isDebugEnabled())
            {
                logger.debug(AgentProxyService.strings[24] + transID + AgentProxyService.strings[16] + requestID + AgentProxyService.strings[18] + snapshot.getTimestamp());
            }

            List callElements = snapshot.getCallGraph().getCallElementsList();

            CallElementConverter graphbuilder = new CallElementConverter(callElements, ctc);
            CallGraph callGraph = null;

            // A call graph exists only when elements are present, and its root is the queue's
            // first entry. Otherwise a null graph is passed to recordSnapshot.
            if (!callElements.isEmpty())
            {
                ElementQueue callQueue = graphbuilder.buildQueue(false);

                callGraph = new CallGraph();
                callGraph.setCpuTimeEnabled(false);

                callGraph.setTotalElementCount(callElements.size());
                callGraph.setRoot((CallElement) callQueue.get(0));
                callGraph.setCallElementQueue(callQueue);
            }

            HTTPRequestData httpRequestData = snapshot.getHttpRequestData();
            // Protobuf ByteString.toStringUtf8 decodes the URL and session ID bytes as UTF-8.
            String url = httpRequestData.getUrl().toStringUtf8();
            String sessionID = httpRequestData.getSessionID().toStringUtf8();

            List<Common.NameValuePair> httpParams = httpRequestData.getHttpParamsList();
            List<Common.NameValuePair> headers = httpRequestData.getHeadersList();
            List<Common.NameValuePair> sessionEntries = httpRequestData.getSessionEntriesList();

            // Sized for the params, headers and session entries. The two entries added after the
            // loops grow the list past that.
            List<NameValuePair> nvpList = new ArrayList<NameValuePair>(httpParams.size() + headers.size() + sessionEntries.size());

            // append http parameters
            for (Common.NameValuePair param : httpParams)
            {
                String parmName = param.getName();
                // Parameter names whose uppercased form starts with strings[25] get the
                // strings[20] prefix. Other names pass through unchanged.
                if (parmName.toUpperCase().startsWith(AgentProxyService.strings[25]))
                {
                    parmName = AgentProxyService.strings[20] + parmName;
                }
                nvpList.add(new NameValuePair(parmName, param.getValue()));
            }

            // append headers
            for (Common.NameValuePair header : headers)
            {
                String headerValue = header.getValue();
                // Headers get the strings[21] prefix, and session entries below get strings[28],
                // so all three sources share one list with distinct names.
                nvpList.add(new NameValuePair(AgentProxyService.strings[21] + header.getName(), headerValue));
            }

            // append session entries
            for (Common.NameValuePair sessionEntry : sessionEntries)
            {
                String sessionValue = sessionEntry.getValue();
                nvpList.add(new NameValuePair(AgentProxyService.strings[28] + sessionEntry.getName(), sessionValue));
            }

            String method = httpRequestData.getRequestMethod();
            // The request method and response code are appended last, under fixed keys.
            nvpList.add(new NameValuePair(AgentProxyService.strings[19], method));

            String responseCode = httpRequestData.getResponseCode();
            nvpList.add(new NameValuePair(AgentProxyService.strings[17], responseCode));

            TransactionCompletionHandler completionHandler = ctc.getCompletionHandler();
            // The interceptor keeps this service, the completion handler and the HTTP data
            // gathered above for the recorded snapshot.
            ServletEUMInterceptor interceptor = new ServletEUMInterceptor(this, completionHandler, snapshot, url, sessionID, httpRequestData, nvpList);

            // Must run before getCallData is read in recordSnapshot below.
            graphbuilder.applySnapshot(snapshot);

            ctc.setRequestGuid(snapshot.getSnapshotGUID());
            String eumGUID = snapshot.hasEumGUID() ? snapshot.getEumGUID() : null;
            String linkedGUIDs = processSnapshotGUIDsToString(snapshot);
            // Passes the call graph (possibly null), the process ID as text, the EUM GUID or null,
            // the linked GUIDs or null, and the snapshot's total time.
            snapshotState.recordSnapshot(ctc, callGraph, graphbuilder.getCallData(), String.valueOf(snapshot.getProcessID()), eumGUID, linkedGUIDs, interceptor, snapshot.getTotalTimeMS());
        }
        catch (Exception e)
        {
            // Failures are logged with the request ID and swallowed, so processBTDetails continues
            // with errors and info points.
            logger.error(AgentProxyService.strings[27] + requestID, e);
        }
        finally
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(AgentProxyService.strings[15] + requestID);
            }
        }
    }

    /**
     * Marks a segment as a delayed deep dive when the snapshot started after the BT. The offset is
     * clamped to int. For example, a BT start of 1000 and a snapshot start of 1250 give an offset
     * of 250. Equal or earlier starts leave the segment unchanged.
     */
    static public void markPartialSnapshotIfDelayed(RequestSegmentData rsd, TransactionCompletionHandler btCompletionHandler, Snapshot snapshot)
    {
        final long snapshotStartInController = snapshot.getTimestamp();
        final long btStartInController = btCompletionHandler.getStartTime();

        if (snapshotStartInController > btStartInController)
        {
            long delayCalc = snapshotStartInController - btStartInController;
            int delayedSnapshotInMS = (int) Math.min(delayCalc, Integer.MAX_VALUE);

            rsd.setDelayedDeepDive(true);
            rsd.setDelayedDeepDiveOffSet(delayedSnapshotInMS);
        }
    }

    /**
     * The cast throws ClassCastException if the entry point handler is not an
     * AbstractTransactionMonitorService.
     */
    static public TransactionMatchPointConfig getTransactionConfig(TransactionEntryPointType txnElement)
    {
        TransactionMatchPointConfig btConfig = ((AbstractTransactionMonitorService) TransactionMonitorAgentService.getEntryPointHandler(txnElement)).getMatchPointConfig();
        return btConfig;
    }

    /**
     * Dispatches on the identifier type. The creation flag matters only for the remote and
     * unregistered kinds. A type not listed returns null.
     */
    private ResolvedTransaction getOrCreateTransaction(BTInfoRequest btInfoReq, boolean will_SelfResolveCrossAppCorrelation, boolean createNewBtRequired)
    {
        BTIdentifier btID = btInfoReq.getBtIdentifier();

        switch (btID.getType())
        {
            case REGISTERED:
                return getRegisteredTransaction(btInfoReq);
            case REMOTE_REGISTERED:
                return getRemoteRegisteredTransaction(btInfoReq, will_SelfResolveCrossAppCorrelation, createNewBtRequired);
            case UNREGISTERED:
                return getTransaction(btInfoReq, createNewBtRequired);
            case REMOTE_UNREGISTERED:
                return getRemoteUnRegisteredTransaction(btInfoReq, will_SelfResolveCrossAppCorrelation, createNewBtRequired);
        }
        return null;
    }

    /**
     * Builds the exit-point chain from the correlation, optionally resolves cross-app correlation
     * on it, looks up the transaction by ID and chain, and creates it only when allowed. Any
     * IllegalArgumentException in this block yields null.
     */
    private ResolvedTransaction getRemoteRegisteredTransaction(BTInfoRequest btInfoReq, boolean will_SelfResolveCrossAppCorrelation, boolean createNewBtRequired)
    {
        Correlation cntx = btInfoReq.getCorrelation();

        try
        {
            ThreadSafeList exitPoints = PythonErrorConfigMapper.toExitPoints(cntx);

            if (will_SelfResolveCrossAppCorrelation)
            {
                txMonitor.resolveCrossAppCorrelation(exitPoints);
            }

            long btID = btInfoReq.getBtIdentifier().getBtID();

            // look in the registered list first
            TransactionContext t = btRegistry.findByIdentity(btID, exitPoints);

            if (t == null && createNewBtRequired)
            {
                t = btRegistry.getOrCreateIdentity(btID, exitPoints);
            }

            if (t == null)
            {
                return null;
            }
            else
            {
                return new ResolvedTransaction(t, exitPoints);
            }
        }
        catch (IllegalArgumentException ignored)
        {
            return null;
        }
    }

    /**
     * Looks up by BT name and entry point type. When the transaction is missing and creation is
     * allowed, it is discovered with the incoming backend ID, using a naming config only for
     * DISCOVERED match criteria. Any IllegalArgumentException in this block yields null.
     */
    private ResolvedTransaction getRemoteUnRegisteredTransaction(BTInfoRequest btInfoRequest, boolean will_SelfResolveCrossAppCorrelation, boolean createNewBtRequired)
    {
        try
        {
            Correlation cntx = btInfoRequest.getCorrelation();
            ThreadSafeList exitPoints = PythonErrorConfigMapper.toExitPoints(cntx);

            if (will_SelfResolveCrossAppCorrelation)
            {
                txMonitor.resolveCrossAppCorrelation(exitPoints);
            }

            UnRegisteredRemoteBT unregTranInfo = btInfoRequest.getBtIdentifier().getUnregisteredRemoteBT();
            boolean discoveredTranBool = unregTranInfo.getMatchCriteriaType() == UnRegisteredRemoteBT.MatchCriteriaType.DISCOVERED;
            String btName = unregTranInfo.getBtName().toStringUtf8();

            TransactionEntryPointType epConstant = ConstantKeys.fromName(TransactionEntryPointType.class, unregTranInfo.getEntryPointType());

            // look in the registered list first
            TransactionContext tran = btRegistry.findTransaction(btName, epConstant);

            // Without creation, a missing transaction ends here, before any discovery.
            if (tran == null && !createNewBtRequired)
            {
                return null;
            }

            if (tran != null)
            {
                return new ResolvedTransaction(tran, exitPoints);
            }
            else
            {
                if (!createNewBtRequired)
                {
                    return null;
                }
                long backendId = cntx.getIncomingBackendId();
                DiscoveryNamingConfig dec = null;
                if (discoveredTranBool)
                {
                    String namingSchemeType = unregTranInfo.getNamingSchemeType();
                    // The naming config carries only the scheme type, with an empty parameter
                    // array.
                    dec = new DiscoveryNamingConfig(namingSchemeType, new NameValuePair[0]);
                    tran = btRegistry.discoverByIdentity(btName, dec, epConstant, backendId, exitPoints);

                    if (tran == null)
                    {
                        logger.warn(AgentProxyService.strings[51] + btName);
                        return null;
                    }
                    return new ResolvedTransaction(tran, exitPoints);
                }
                else
                {
                    tran = btRegistry.discoverByIdentity(btName, null, epConstant, backendId, exitPoints);
                    if (tran == null)
                    {
                        logger.warn(AgentProxyService.strings[51] + btName);
                        return null;
                    }
                    return new ResolvedTransaction(tran, exitPoints);
                }
            }
        }
        catch (IllegalArgumentException ignored)
        {
            return null;
        }
    }

    /**
     * Looks up by ID only and never creates. The result carries no exit points.
     */
    private ResolvedTransaction getRegisteredTransaction(BTInfoRequest btInfoReq)
    {
        TransactionContext t = btRegistry.getTransactionById(Long.valueOf(btInfoReq.getBtIdentifier().getBtID()));

        if (t == null)
        {
            return null;
        }

        return new ResolvedTransaction(t);
    }

    /**
     * Resolves an unregistered local BT through its entry point spec when creation is allowed, or
     * finds it in the registry otherwise. A missing match-point or discovery config is logged
     * fatal and yields null.
     */
    private ResolvedTransaction getTransaction(BTInfoRequest btInfoReq, final boolean createNewBtRequired)
    {
        UnRegisteredBT unregTranInfo = btInfoReq.getBtIdentifier().getUnregisteredBT();
        BTInfo btInfo = unregTranInfo.getBtInfo();
        EPType.EntryPointType epType = btInfo.getEntryPointType();
        String entryPointName = btInfo.getInternalName().toStringUtf8();

        TransactionEntryPointType tpType = PythonErrorConfigMapper.toEntryPointType(epType);
        boolean customMatchPointDefinitionIdFound = unregTranInfo.hasCustomMatchPointDefinitionId();
        TransactionMatchPointConfig btConfig = getTransactionConfig(tpType);

        if (btConfig == null || btConfig.getDiscoveryConfig() == null)
        {
            logger.fatal(AgentProxyService.strings[62] + tpType);
            return null;
        }

        DiscoveryNamingConfig dnc = null;

        // With a custom match point definition ID the naming config stays null. Otherwise it comes
        // from the discovery config.
        if (!customMatchPointDefinitionIdFound)
        {
            dnc = btConfig.getDiscoveryConfig().getNamingConfig();
        }

        EntryPointSpec eps = TransactionMonitorAgentService.getEntryPointHandler(tpType).getSpec();

        if (createNewBtRequired)
        {
            TransactionContext tran = eps.resolveTransaction(entryPointName, dnc, false);

            if (tran == null)
            {
                logger.warn(AgentProxyService.strings[51] + entryPointName);
                return null;
            }

            // A transaction that already has an ID is returned as it is, and the custom rule ID is
            // not applied.
            if (tran.hasId())
            {
                return new ResolvedTransaction(tran);
            }

            // For a new transaction without an ID, the custom match point definition ID is copied
            // onto its match rule when the rule exists.
            if (customMatchPointDefinitionIdFound)
            {
                MatchCriteria matchCriteria = tran.getMatchCriteria();
                if (matchCriteria != null && matchCriteria.getMatchRule() != null)
                {
                    matchCriteria.getMatchRule().setId(unregTranInfo.getCustomMatchPointDefinitionId());
                }
            }

            return new ResolvedTransaction(tran);
        }

        // Lookup only: the registry is searched by entry point name and type.
        TransactionContext t = btRegistry.findTransaction(entryPointName, tpType);
        if (t == null)
        {
            return null;
        }

        return new ResolvedTransaction(t);
    }

    /**
     * Builds a fresh TransactionContext2 with its own completion handler and the resolved exit
     * points. With a correlation, the context takes the exit-call sequence as its call ID and is
     * marked continuing. It is activated on the monitor, and each caller must pair it with
     * resetCTC.
     */
    private TransactionContext4 getCTC(ResolvedTransaction tran, BTInfoRequest btInfoReq)
    {
        TransactionContext t = tran.transaction;

        boolean hasCorrelation = btInfoReq.hasCorrelation();
        // correlation is present exactly when exit points are
        assert (hasCorrelation == !(tran.exitPoints.isEmpty()));

        TransactionContext4 ctc = new TransactionContext2(t);
        ctc.setCompletionHandler(new TransactionCompletionHandler(ctc));

        ctc.setExitPoints(tran.exitPoints);

        if (hasCorrelation)
        {
            ctc.setCallId(btInfoReq.getCorrelation().getExitCallSequence());
        }
        ctc.setContinuing(hasCorrelation);

        TransactionMonitorAgentService.getTransactionMonitor().activate(ctc);
        return ctc;
    }

    /**
     * The current context is cleared whether or not a context was built, and a built one is also
     * released.
     */
    private void resetCTC(TransactionContext4 ctc)
    {
        TransactionMonitorAgentService.getTransactionMonitor().clearCurrentContext();

        if (ctc != null)
        {
            ctc.release();
        }
    }

    /**
     * Records each info point's time, calls and errors against the configured probe with the same
     * ID. IDs without a probe are skipped. SUM custom metrics go to calls-per-minute, and other
     * rollups go to an aggregator summary with value, calls, min and max. A null probe map drops
     * the whole batch with a warning.
     */
    private void reportInfoPointMetrics(List<InformationPointMetrics> infoPointMetricsList)
    {
        OperationCall o = ReflectionAccess.getConfigReference().get();
        LruMap infoPoints = o.getInfoPoints();

        if (infoPoints != null)
        {
            TransactionMetricsRecorder metricsRecorder = TransactionMonitorAgentService.getTransactionMonitor().getInfoPointMetrics();

            for (InformationPointMetrics infoPointMetrics : infoPointMetricsList)
            {
                // The int ID is widened and boxed as a Long, because an Integer key never equals a
                // Long key in a map lookup.
                InfoPointProbe infoPoint = (InfoPointProbe) infoPoints.get((long) infoPointMetrics.getInfoPointID());

                if (infoPoint != null)
                {
                    metricsRecorder.recordMetrics(infoPointMetrics.getTimeTaken(),
                            infoPointMetrics.getNumOfCalls(),
                            infoPointMetrics.getNumOfErrors(),
                            infoPoint.getId(), infoPoint);

                    List<InformationPointMetrics.Custom> customMetrics = infoPointMetrics.getCustomMetricsList();

                    for (InformationPointMetrics.Custom cMetrics : customMetrics)
                    {
                        if (cMetrics.getRollup() == Instrumentation.CustomMetricDefinition.Rollup.SUM)
                        {
                            metricsRecorder.recordCallsPerMinute(cMetrics.getName(),
                                    cMetrics.getValue(),
                                    infoPoint.getId(), infoPoint);
                        }
                        else
                        {
                            metricsRecorder.getOrCreateAggregator(cMetrics.getName(), infoPoint.getId(), infoPoint)
                                    .addSummary(cMetrics.getValue(),
                                            cMetrics.getNumOfCalls(),
                                            cMetrics.getMinValue(),
                                            cMetrics.getMaxValue());
                        }
                    }
                }
            }
        }
        else
        {
            logger.warn(AgentProxyService.strings[52]);
        }
    }

    /**
     * Exceptions are reported before errors, the reverse of processSnapshot's order. Both share
     * the ERRORS timing tag with reportAppException.
     */
    private void reportBTErrors(BTErrors protoBTErrors)
    {
        ProxyHealthCollector.markStart();
        try
        {
            if (protoBTErrors.hasExceptionInfo())
            {
                processExceptionInfo(protoBTErrors.getExceptionInfo());
            }
            if (protoBTErrors.hasErrorInfo())
            {
                processErrorInfo(protoBTErrors.getErrorInfo());
            }
        }
        finally
        {
            ProxyHealthCollector.recordElapsed(ProxyHealthDataHolder.METRIC.ERRORS);
        }
    }

    private void reportAppException(ExceptionInfo protoAppExcpInfo)
    {
        ProxyHealthCollector.markStart();
        try
        {
            processExceptionInfo(protoAppExcpInfo);
        }
        finally
        {
            ProxyHealthCollector.recordElapsed(ProxyHealthDataHolder.METRIC.ERRORS);
        }
    }

    /**
     * Each exception record becomes error details with a null stack text argument and the record's
     * own frequency.
     */
    private void processExceptionInfo(ExceptionInfo protoAppExcpInfo)
    {
        for (ExceptionRecord protoInfo : protoAppExcpInfo.getExceptionsList())
        {
            ErrorDetails errorDetails = getPHPErrorObject(protoInfo, null, protoInfo.getFrequency());
            TransactionMonitorAgentService.getTransactionMonitor().getErrorProcessor().report(errorDetails);
        }
    }

    /**
     * Wraps the record in a CachedErrorDecorator. The flag is set only when the monitor has no
     * active transaction, so records processed while processBTDetails holds an active context keep
     * the flag unset.
     */
    private static ErrorDetails getPHPErrorObject(final ExceptionRecord errorEntry, final String frrSTBuf, final int frequency)
    {
        TransactionMonitor tmObj = TransactionMonitorAgentService.getTransactionMonitor();

        CachedErrorDecorator errorInfoBuf = new CachedErrorDecorator(new PhpErrorRecordWrapper(errorEntry, frrSTBuf, frequency));

        if (tmObj.getActiveTransaction() == null)
        {
            errorInfoBuf.setFlag(true);
        }

        return errorInfoBuf;
    }

    private void processErrorInfo(ErrorInfo protoSnapshotInfo)
    {
        // Every error entry goes to the shared interceptor in message order.
        for (Error protoInfo : protoSnapshotInfo.getErrorsList())
        {
            loggerErrorMsgHandler.handle(protoInfo);
        }
    }

    /**
     * Reports each backend metric. Unregistered backends get ExitCallInfo, and the exit-call name
     * is the subtype if present, else the type name. The backend is then resolved, with overflow
     * handling. Counts of zero or less are skipped. With a category, the metric goes to both the
     * component holder and the transaction, or by exit-call info when the backend is unknown.
     * Foreign backends also record an exit point. A DuplicateMetricException skips one metric,
     * while a MetricDefinitionException stops the rest.
     */
    private static void reportBackendExitCallMetrics(TransactionContext t, final List<BackendMetric> backendMetrics)
    {
        for (BackendMetric protoBackendMetric : backendMetrics)
        {
            try
            {
                BackendIdentifier identifier = protoBackendMetric.getBackendIdentifier();
                boolean isRegistered = (identifier.getType() == BackendIdentifier.Type.REGISTERED);
                ExitCallInfo eci = null;
                if (!isRegistered)
                {
                    eci = PythonErrorConfigMapper.toExitCallInfo(identifier.getUnregisteredBackend().getExitCallInfo());
                }
                TransactionExitPointType txnElempType = PythonErrorConfigMapper.toExitPointType(identifier);
                String exitCallName = null;
                if (identifier.hasExitPointSubtype())
                {
                    exitCallName = identifier.getExitPointSubtype();
                }
                else
                {
                    exitCallName = txnElempType.name();
                }
                AbstractExitInterceptor backend = resolveBackend(isRegistered, identifier, true, eci);
                boolean isForeign = false;
                if (backend != null)
                {
                    isForeign = backend.foreign;
                }
                // Overflow backends are skipped unless the overflow is registered. Otherwise the
                // backend is replaced by one named from the overflow ID, and isForeign keeps its
                // earlier value.
                if ((eci != null) && (eci.isOverflowBackend()))
                {
                    if (!eci.isOverflowBackendRegistered())
                    {
                        continue;
                    }
                    String registeredBackendName = BackendNames.fromId(eci.getOverflowBackend());
                    backend = new AbstractExitInterceptor(registeredBackendName, false, null);
                }
                int numCallsPerTimeSlice = protoBackendMetric.getNumOfCalls();
                // For example, a metric with 0 calls is logged and skipped, so the assertion below
                // never fails on this path.
                if (numCallsPerTimeSlice <= 0)
                {
                    logger.error(AgentProxyService.strings[45] + backend + AgentProxyService.strings[46]);
                    continue;
                }
                assert (numCallsPerTimeSlice > 0) : AgentProxyService.strings[49];
                PHPExitCallCustomMetricName exitDataSubKey = getCategoryMetricName(protoBackendMetric);

                // The cast is not caught here. A ClassCastException propagates to
                // processBTDetails' catch block and ends the remaining metrics for that call.
                ExitCallMetricService metricService = (ExitCallMetricService) t.getMetricService();

                if (exitDataSubKey != null)
                {
                    if (backend != null)
                    {
                        componentExitCallMethodDataHolder.reportExitCall(backend.name, isForeign,
                                txnElempType, exitCallName,
                                protoBackendMetric.getTimeTaken(),
                                protoBackendMetric.getNumOfCalls(),
                                protoBackendMetric.getNumOfErrors(), false, exitDataSubKey,
                                protoBackendMetric.getMinCallTime(),
                                protoBackendMetric.getMaxCallTime(), null);
                        metricService.reportExitCall(backend.name, isForeign, txnElempType,
                                exitCallName,
                                protoBackendMetric.getTimeTaken(),
                                protoBackendMetric.getNumOfCalls(),
                                protoBackendMetric.getNumOfErrors(), false,
                                exitDataSubKey,
                                protoBackendMetric.getMinCallTime(),
                                protoBackendMetric.getMaxCallTime(), t.getExitPoints());
                    }
                    else
                    {
                        metricService.reportExitCallInfo(t, eci,
                                txnElempType, exitCallName,
                                protoBackendMetric.getTimeTaken(),
                                protoBackendMetric.getNumOfCalls(),
                                protoBackendMetric.getNumOfErrors(), false,
                                exitDataSubKey,
                                protoBackendMetric.getMinCallTime(),
                                protoBackendMetric.getMaxCallTime(), isForeign);
                    }
                }
                else if (backend != null)
                {
                    // With no category but a known backend, the metric goes to the transaction and
                    // an exit point is also recorded.
                    metricService.reportExitCall(backend.name, isForeign, txnElempType, exitCallName,
                            protoBackendMetric.getTimeTaken(),
                            protoBackendMetric.getNumOfCalls(),
                            protoBackendMetric.getNumOfErrors(),
                            false,
                            exitDataSubKey,
                            protoBackendMetric.getMinCallTime(),
                            protoBackendMetric.getMaxCallTime(), t.getExitPoints());
                    TransactionMonitorAgentService.getTransactionMonitor().getExitPointReporter().recordExitPoint(
                            txnElempType, backend.name, protoBackendMetric.getTimeTaken(), false);
                }
                else
                {
                    // With neither a category nor a backend, the metric is reported through its
                    // exit-call info.
                    metricService.reportExitCallInfo(t, eci, txnElempType, exitCallName,
                            protoBackendMetric.getTimeTaken(),
                            protoBackendMetric.getNumOfCalls(),
                            protoBackendMetric.getNumOfErrors(),
                            false,
                            exitDataSubKey,
                            protoBackendMetric.getMinCallTime(),
                            protoBackendMetric.getMaxCallTime(), isForeign);
                }

                // isForeign starts false and is only read from a resolved backend, so it is true
                // only when backend is non-null.
                if (isForeign)
                {
                    String bckname = backend.name;
                    txMonitor.getExitPointReporter().recordExitPoint(txnElempType, bckname, protoBackendMetric.getTimeTaken(), false);
                }
            }
            catch (DuplicateMetricException e)
            {
                logger.error(AgentProxyService.strings[48]);
            }
            catch (MetricDefinitionException e)
            {
                logger.error(AgentProxyService.strings[47]);
                return;
            }
        }
    }

    /**
     * Registered backends with component ID 0 are named from the backend ID and are not foreign.
     * Other registered backends are named by component ID, with the foreign flag from the message,
     * or false when it is absent. Unregistered backends try the resolved-backend cache, then the
     * exit-call cache, whose entries are foreign when component ID differs from backend ID. If
     * both miss and creation is allowed, an overflow backend named by the exit-call info's
     * toString is assigned unless the call is already pending. null is then returned.
     */
    public static AbstractExitInterceptor resolveBackend(boolean isRegistered, BackendIdentifier identifier, boolean createBackendIfNeeded, ExitCallInfo theExitCallInfoForRemoteBE)
    {
        AbstractExitInterceptor backend = null;
        if (isRegistered)
        {
            RegisteredBackend registeredBE = identifier.getRegisteredBackend();
            long registredBackendCompID = registeredBE.getComponentID();
            if (registredBackendCompID == 0L)
            {
                // no component, use the backend id
                long longRegisteredBackendID = registeredBE.getBackendID();
                String strRegisteredBackendID = String.valueOf(longRegisteredBackendID);
                String registeredBackendName = BackendNames.fromId(strRegisteredBackendID);
                backend = new AbstractExitInterceptor(registeredBackendName, false, null);
            }
            else
            {
                // For example, component ID 12 with the foreign flag absent yields a backend named
                // "12" that is not foreign.
                boolean isForeignApp = registeredBE.hasComponentIsForeignAppID() ? registeredBE.getComponentIsForeignAppID() : false;
                backend = new AbstractExitInterceptor(String.valueOf(registredBackendCompID), isForeignApp, null);
            }
        }
        else
        {
            assert theExitCallInfoForRemoteBE != null : AgentProxyService.strings[10];
            AbstractKeyedEntry e = AbstractExitCallInterceptor.getCache().getResolvedBackend(theExitCallInfoForRemoteBE);
            if (e != null)
            {
                String alertingRegisteredBE = BackendNames.fromId(String.valueOf(e.getBackendId().getId()));
                backend = new AbstractExitInterceptor(alertingRegisteredBE, false, null);
                return backend;
            }

            AbstractKeyedEntry bEntry = AbstractExitCallInterceptor.getCache().getBackendByExitCall(theExitCallInfoForRemoteBE);

            if (bEntry != null)
            {
                String discoveredBEName = bEntry.getDisplayName();
                boolean isForeignApp = !bEntry.getComponentId().equals(bEntry.getBackendId());
                backend = new AbstractExitInterceptor(discoveredBEName, isForeignApp, null);

                return backend;
            }

            if (createBackendIfNeeded)
            {
                boolean isExistingInKnowCache = AbstractExitCallInterceptor.getCache().getPendingExitCalls().contains(theExitCallInfoForRemoteBE);
                if (!isExistingInKnowCache)
                {
                    String backendName = theExitCallInfoForRemoteBE.toString();
                    AbstractExitCallInterceptor.getCache().assignOverflowBackend(theExitCallInfoForRemoteBE, backendName);
                }
            }
        }

        return backend;
    }

    /**
     * Matches the category case-insensitively against READ, WRITE, READ_WRITE and MISC. For
     * example, "read" gives READ. Unknown text is logged and yields null, and an absent or empty
     * category yields null.
     */
    private static PHPExitCallCustomMetricName getCategoryMetricName(BackendMetric protoBackendMetric)
    {
        String category = protoBackendMetric.getCategory();

        if (protoBackendMetric.hasCategory() && !(StringUtils.isEmpty(category)))
        {
            assert category != null : AgentProxyService.strings[32];

            if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.READ.name()))
                return PHPExitCallCustomMetricName.READ;
            else if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.WRITE.name()))
                return PHPExitCallCustomMetricName.WRITE;
            else if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.READ_WRITE.name()))
                return PHPExitCallCustomMetricName.READ_WRITE;
            else if (category.equalsIgnoreCase(PHPExitCallCustomMetricName.MISC.name()))
                return PHPExitCallCustomMetricName.MISC;

            logger.error(AgentProxyService.strings[31] + category);
        }
        return null;
    }

    /**
     * Only a one-character input is XORed with a fixed constant. Every other length comes back as
     * the plain character array.
     */
    private static char[] toXorChars(String str)
    {
        char[] chars = str.toCharArray();

        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 56);
        }
        return chars;
    }

    /**
     * XORs each character in place with a key taken from a five-key cycle by position mod 5. For
     * example, index 7 uses the case 2 key. Because i is never negative, one of the five cases
     * always applies and the initial key value is always overwritten. The result is interned, so
     * equal decoded texts share one String object.
     */
    private static String decodeString(char[] chars)
    {
        for (int i = 0, len = chars.length; i < len; i++)
        {
            char current = chars[i];

            int key = 56;
            switch (i % 5)
            {
                case 0: key = 15; break;
                case 1: key = 5; break;
                case 2: key = 107; break;
                case 3: key = 75; break;
                case 4: key = 56; break;
            }

            chars[i] = (char) (current ^ key);
        }

        return new String(chars).intern();
    }
}
