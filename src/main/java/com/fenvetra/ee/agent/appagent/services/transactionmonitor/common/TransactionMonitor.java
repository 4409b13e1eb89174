package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentCommunicationService;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.KernelContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTimer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChain;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ActiveTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncTransactionConfigService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStatus;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.SignatureCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.TransactionErrorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDiagnostics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.TransactionMonitorEndpointSettings;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.dto.ILogAppenderConfig;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.ErrorInfo;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.Set;

/**
 * The runtime hub of the transaction monitor: the kernel services it was started with, the
 * transaction state of each thread, and the handlers of the monitored technologies.
 */
public class TransactionMonitor {

    private static final Logger LOG = Logger.getLogger(TransactionMonitor.class);
    private static final long DEFAULT_CALLBACK_DELAY = 30000L; // RequestTimeoutMonitor.DEFAULT_REQUEST_TIMEOUT, in ms

    private final ThreadLocal<TransactionContext3> threadContexts = new ThreadLocal<TransactionContext3>() {
        protected TransactionContext3 initialValue() {
            return new TransactionContext3();
        }
    };

    private AgentContext serviceContext;
    private KernelContext kernelContext;
    private CommonServices commonServices;
    private SnapshotService snapshotService;
    private IConfigManager configManager;
    private MetricsReporter metricsReporter;
    private final MetricReporter metricReporter = new MetricReporter();
    private final ThresholdEvaluator thresholdEvaluator = new ThresholdEvaluator();
    private final TransactionSnapshotTracker snapshotTracker = new TransactionSnapshotTracker();
    private final TrackerRecorder trackerRecorder = new TrackerRecorder();
    private Scheduler scheduler;
    private TransactionMetricsCollector metricsCollector;
    private volatile BusinessTransactionRegistry businessTransactionRegistry;
    private AgentConfigData configData;
    private TransactionMonitorComponent[] exitPointHandlers;
    private BoundedMap<String, TransactionMonitorComponent> namedComponents;
    private final TransactionMonitorEndpointSettings serviceEndpointSettings = new TransactionMonitorEndpointSettings();
    private final NetworkTransactionMonitor networkMonitor = new NetworkTransactionMonitor();
    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationCache correlationLookup = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationCache();
    private final ExitCallCorrelator exitCallCorrelator = new ExitCallCorrelator();
    private final DefinitionCache definitionCache = new DefinitionCache();
    private final com.fenvetra.ee.util.spi.LongCounter pausedRequests = new com.fenvetra.ee.util.spi.LongCounter();
    private final com.fenvetra.ee.util.spi.LongCounter passthroughCounter = new com.fenvetra.ee.util.spi.LongCounter();
    private final AsyncTransactionTracker asyncTracker = new AsyncTransactionTracker();
    private final SequenceTracker sequenceTracker = new SequenceTracker();
    private volatile boolean disabled;
    private volatile boolean developmentMode;
    private final Set<Long> monitoredTransactionIds = ConcurrentHashMap.newKeySet();
    private final ExitPointSettings exitPointSettings = new ExitPointSettings();
    private final SignatureCache signatureCache = new SignatureCache();
    private volatile boolean correlationErrorLogged;
    private volatile int maxHeaderLength = 8192; // the usual limit of a server for one request header
    private volatile boolean orphanCaptureEnabled;
    private volatile boolean exitCallCountEnabled;
    private volatile boolean backendDisabled;
    private ServiceEndpointRegistry endpointRegistry;
    private ActiveTransactionRegistry inflightTransactions;
    private TransactionErrorService errorService;
    private volatile AsyncTransactionConfigs asyncTransactionConfigs;
    // Node settings that the agent shows through its MBean; each keeps its default.
    private volatile int transactionLimit;
    private volatile boolean paused;
    private volatile boolean btLockdownInEffect;
    private volatile boolean enableOnReceiveCorrelation;
    private volatile boolean enableCompletionListenerCorrelation;
    private volatile boolean collectUserDataSync;
    private volatile boolean enableDefaultHTTPErrorCode;
    private volatile boolean captureErrorURLs;
    private volatile boolean btCPUMonitoringEnabled;
    private volatile boolean fallBackToWebServiceUri;
    private volatile boolean useOldServletSplitOnGetParameterRule;
    private volatile boolean enableEueCorrelationForPartialSnapshot;
    private volatile boolean correlationSplitDisabled;
    private volatile boolean axis2TransportCorrelationEnabled;
    private volatile boolean webServiceExitSuppressionEnabled;
    private final Set<String> webServiceEndpoints = ConcurrentHashMap.newKeySet();
    private volatile boolean ignoreExitCallOnReEntry;
    private volatile boolean poolableHashMapEnabled;
    private volatile boolean saveAllExitCalls;
    private volatile boolean enableSoapHeaderCorrelation;
    private volatile boolean enableXmlIdentification;
    private volatile boolean enableJsonIdentification;
    private volatile boolean groupUnmonitoredBackends;
    private volatile boolean localOnlySQLCache;
    private volatile boolean springIntegrationEntryPointDetectionEnabled;
    private volatile boolean numMaxCorrelationHeaderSizeWarningsHit;
    private volatile boolean percentileMetricsEnabled;
    private volatile int minLoadForDiagnosticSessionEvaluation;
    private volatile int minSlowRequestCaptureTime;
    private volatile int maxDataGatherer;
    private volatile int maxDataLengthPerGatherer;
    private volatile int maxDataPointsPerGatherer;
    private volatile int maxPreparedStatementGlobalCacheSize;
    private volatile int minARTToCaptureBTCPU;
    private volatile int httpBackendResolutionFirstNSegments;
    private volatile int httpBackendResolutionLastNSegments;
    private volatile int maxDiscoveredBackends;
    private volatile int maxLogMessagesPerSnapshot;
    private volatile int maxDeferredExitCallCount;
    private volatile int maxMetricNameLength;
    private volatile long deleteOrphanedCRCsAfter;
    private volatile boolean responseBodyCaptureEnabled;
    private volatile boolean propertyConditionForced;
    private volatile boolean methodSplitTracingEnabled;
    private volatile boolean xmlPayloadTracingEnabled;
    private final Set<String> untrackedHttpMethods = ConcurrentHashMap.newKeySet();
    private final Set<String> markedUris = ConcurrentHashMap.newKeySet();

    /**
     * The hub of the running agent service.
     */
    public static TransactionMonitor getInstance() {
        return TransactionMonitorAgentService.getTransactionMonitor();
    }

    public void initialize(AgentContext serviceContext, KernelContext kernelContext, CommonServices commonServices,
                           SnapshotService snapshotService, IConfigManager configManager,
                           BciEngineService bciEngine, Scheduler scheduler) {
        this.serviceContext = serviceContext;
        this.kernelContext = kernelContext;
        this.commonServices = commonServices;
        this.snapshotService = snapshotService;
        this.configManager = configManager;
        this.metricsReporter = new MetricsReporter(
                serviceContext.getService(com.fenvetra.ee.agent.appagent.kernel.AgentContext.class));
        this.scheduler = scheduler;
        this.metricsCollector = new TransactionMetricsCollector(
                serviceContext.getService(com.fenvetra.ee.agent.appagent.kernel.AgentContext.class),
                commonServices, configManager, this, scheduler);
        this.errorService = new TransactionErrorService(bciEngine, configManager, commonServices, this, scheduler);
        this.inflightTransactions = new ActiveTransactionRegistry(scheduler, ActiveTransactionRegistry.DEFAULT_SAMPLE_SECONDS * 1000,
                getThresholdEvaluator(), configManager, snapshotService, commonServices);
    }

    /**
     * The collector of the agent's entry-point and exit-call counts, which also names the
     * transactions that the registry cannot hold (overflow and excluded entries).
     */
    public TransactionMetricsCollector getMetricsCollector() {
        return metricsCollector;
    }

    public TransactionMetricsCollector getOverflowHandler() {
        return getMetricsCollector();
    }

    /**
     * The business transaction that takes a request the registry has no room for.
     */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext createOverflow(
            String name, BusinessTransactionType transactionType, boolean forRegistration) {
        return getOverflowHandler().getOrCreateEntryPoint(name, transactionType, forRegistration);
    }

    /**
     * What decides whether a business transaction is traced with snapshots: the snapshot
     * service's manager of diagnostic sessions, which knows the sessions running per BT id.
     */
    public SnapshotManager getSnapshotPolicy() {
        return snapshotService == null ? null : snapshotService.getSessionManager();
    }

    /**
     * The end-user-monitoring configuration while EUM is active; null when it is not.
     */
    public EumConfigManager getEumConfiguration() {
        EumConfigManager eum = EumConfigManager.getInstance();
        return eum != null && eum.isEumActive() ? eum : null;
    }

    public EumConfigManager getEumService() {
        return EumConfigManager.getInstance();
    }

    /**
     * Hands the snapshot taken of an ended transaction to the snapshot service, which completes
     * and sends it.
     */
    public void submitSnapshot(TransactionContext4 transaction) {
        if (snapshotService != null) {
            snapshotService.finishTransaction(transaction);
        }
    }

    /**
     * The transaction whose propagation this thread carries: its request context.
     */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3 getPropagatedTransaction() {
        return getRequestContext();
    }

    /**
     * The timer of a running transaction in the in-flight registry: how long its thread waited.
     */
    public ThreadTimer getThreadTimer(TransactionContext4 transaction) {
        ActiveTransactionRegistry inflight = getInflightTransactions();
        return inflight == null ? null : inflight.getTransaction(transaction);
    }

    /**
     * The business transaction of that id, which a transaction continued over those exit calls
     * belongs to.
     */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext resolveTransactionContext(
            long businessTransactionId, List<ExitPointEntry> exitCalls) {
        return getBusinessTransactionRegistry().getTransactionById(businessTransactionId);
    }

    /**
     * Counts the errors of an ended transaction that were not reported yet, once.
     */
    public void reportErrors(TransactionContext4 transaction, long businessTransactionId) {
        for (ErrorDetails error : transaction.getErrors()) {
            metricsReporter.recordError();
        }
        transaction.setErrorReported(true);
    }

    /*
     * The configuration objects of the controller's last configuration, kept for the parts that
     * read them: the cache settings, the config objects of the last three changes, the log
     * appenders, and whether the controller sent no configuration content.
     */
    private volatile Set<?> cacheConfigs;
    private volatile Set<?> configObjects;
    private volatile Set<?> latestConfigObjects;
    private volatile Set<?> secondLatestConfigObjects;
    private volatile ILogAppenderConfig[] logAppenderConfigs;
    private volatile boolean configReset;

    public void applyCacheConfigs(Set<?> cacheConfigs) {
        this.cacheConfigs = cacheConfigs;
    }

    public void applyConfigObjects(Set<?> configObjects) {
        this.configObjects = configObjects;
    }

    public void applyLatestConfigObjects(Set<?> configObjects) {
        this.latestConfigObjects = configObjects;
    }

    public void applySecondLatestConfigObjects(Set<?> configObjects) {
        this.secondLatestConfigObjects = configObjects;
    }

    public void applyLogAppenderConfigs(ILogAppenderConfig[] logAppenderConfigs) {
        this.logAppenderConfigs = logAppenderConfigs;
    }

    /** @return the controller's log-analytics settings for the appenders of the key's logging framework, or null */
    public ILogAppenderConfig getLogAppenderConfig(String configKey) {
        ILogAppenderConfig[] configs = logAppenderConfigs;
        for (int i = 0; configs != null && i < configs.length; i++) {
            if (configKey.equals(configs[i].getConfigKey())) {
                return configs[i];
            }
        }
        return null;
    }

    public void setConfigReset(boolean configReset) {
        this.configReset = configReset;
    }

    /**
     * The agent's one registry of business transactions, built on first use; it reports through the
     * agent service's transaction reporter of the moment.
     */
    public BusinessTransactionRegistry getBusinessTransactionRegistry() {
        if (businessTransactionRegistry == null) {
            synchronized (this) {
                if (businessTransactionRegistry == null) {
                    businessTransactionRegistry = new BusinessTransactionRegistry(getConfigurationChannel(),
                            TransactionMonitorAgentService.getTransactionReporter(), scheduler,
                            new ExitCallRegistry(this, AgentRegistry.getExitPointFilter()), this);
                }
            }
        }
        return businessTransactionRegistry;
    }

    public void configure(AgentConfigData configData) {
        this.configData = configData;
    }

    public void setExitPointHandlers(TransactionMonitorComponent[] exitPointHandlers) {
        this.exitPointHandlers = exitPointHandlers;
    }

    public void setNamedComponents(BoundedMap<String, TransactionMonitorComponent> namedComponents) {
        this.namedComponents = namedComponents;
    }

    public TransactionMonitorEndpointSettings getServiceEndpointSettings() {
        return serviceEndpointSettings;
    }

    public void enable() {
        disabled = false;
        LOG.info("Transaction monitoring enabled");
    }

    public void disable() {
        disabled = true;
        LOG.info("Transaction monitoring disabled");
    }

    /** Tells the observers of the development mode whether it is on now. */
    private void notifyStateObservers() {
        for (Observer observer : stateObservers) {
            observer.update(null, Boolean.valueOf(developmentMode));
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isEnabled() {
        return !disabled;
    }

    /**
     * The delay after which a scheduled request context is called back when its caller names
     * none: the default request timeout.
     */
    public long getDefaultCallbackDelay() {
        return DEFAULT_CALLBACK_DELAY;
    }

    /** Whether correlation is on and the header holds the key/value pairs of a correlation header. */
    public boolean isCorrelated(String correlationHeader) {
        return isCorrelationEnabled() && !new ClassNameConstants(correlationHeader).toMap().isEmpty();
    }

    /** The transaction that a correlated server request prepared on this thread, until the request ends. */
    private final ThreadLocal<TransactionContext4> correlatedTransactions = new ThreadLocal<TransactionContext4>();

    /**
     * Hands the correlation header that a server request arrived with to the transaction about to start on
     * this thread; false when correlation is off, the header correlates nothing, or a transaction already runs.
     */
    public boolean startCorrelatedTransaction(String correlationHeader) {
        if (!isCorrelated(correlationHeader) || getSession() != null) {
            return false;
        }
        applyCorrelationHeader(correlationHeader);
        correlatedTransactions.set(getSession());
        return true;
    }

    /** Drops what a correlated server request prepared on this thread, once the request is done. */
    public void endCorrelatedTransaction() {
        TransactionContext4 prepared = correlatedTransactions.get();
        if (prepared != null) {
            correlatedTransactions.remove();
            if (getSession() == prepared) {
                resetThreadState();
            }
        }
    }

    public boolean isCorrelationEnabled() {
        return TransactionMonitorAgentService.isCorrelationEnabled();
    }

    public int getMaxExitCalls() {
        return TransactionMonitorAgentService.getMaxExitCalls();
    }

    public long getSessionTimeout() {
        return TransactionMonitorAgentService.getSessionTimeout();
    }

    /** The services of the transaction monitor: the hub itself. */
    public TransactionMonitor getServices() {
        return this;
    }

    /** What the agent service tells once all the agent's services run: the hub itself. */
    public TransactionMonitor getStartupHandler() {
        return this;
    }

    /** Starts the tracking of the in-flight transactions, once all the agent's services run. */
    public void onAllServicesStarted() {
        if (inflightTransactions != null) {
            inflightTransactions.start();
        }
        if (errorService != null) {
            errorService.start();
        }
    }

    /** The registry of the service endpoints, built on first use, which registers them with the controller. */
    public synchronized ServiceEndpointRegistry getEndpointRegistry() {
        if (endpointRegistry == null) {
            endpointRegistry = new ServiceEndpointRegistry(new ServiceEndpointDiagnostics(new EntityMapper(getConfigurationChannel()), commonServices),
                    this, AgentConfiguration.getInstance());
        }
        return endpointRegistry;
    }

    /** The asynchronous-transaction rules of the controller's last answer, or null before one came. */
    public AsyncTransactionConfigs getAsyncTransactionConfigs() {
        return asyncTransactionConfigs;
    }

    /** Puts the controller's asynchronous-transaction rules in force with the running async config service. */
    public void applyAsyncTransactionConfigs(AsyncTransactionConfigs configs) {
        this.asyncTransactionConfigs = configs;
        AsyncTransactionConfigService service = TransactionMonitorAgentService.getCorrelationManager();
        if (service != null) {
            service.loadConfigs(configs);
        }
    }

    public TransactionErrorService getErrorService() {
        return errorService;
    }

    public ActiveTransactionRegistry getInflightTransactions() {
        return inflightTransactions;
    }

    /** The number of service endpoints registered now. */
    public int getCurrentServiceEndPoints() {
        return endpointRegistry == null ? 0 : endpointRegistry.getEntryCount();
    }

    public int getTransactionLimit() {
        return transactionLimit;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isBTLockdownInEffect() {
        return btLockdownInEffect;
    }

    public boolean isEnableOnReceiveCorrelation() {
        return enableOnReceiveCorrelation;
    }

    public boolean isEnableCompletionListenerCorrelation() {
        return enableCompletionListenerCorrelation;
    }

    public boolean isCollectUserDataSync() {
        return collectUserDataSync;
    }

    public boolean isEnableDefaultHTTPErrorCode() {
        return enableDefaultHTTPErrorCode;
    }

    public boolean isCaptureErrorURLs() {
        return captureErrorURLs;
    }

    public boolean isBTCPUMonitoringEnabled() {
        return btCPUMonitoringEnabled;
    }

    /** Whether exit calls are timed with the thread's CPU, blocked and waited times. */
    public boolean isCallTimingEnabled() {
        return isBTCPUMonitoringEnabled();
    }

    /** Records the metrics of a business transaction in its metric cache. */
    public MetricReporter getMetricReporter() {
        return metricReporter;
    }

    public boolean isFallBackToWebServiceUri() {
        return fallBackToWebServiceUri;
    }

    public boolean isUseOldServletSplitOnGetParameterRule() {
        return useOldServletSplitOnGetParameterRule;
    }

    public boolean isEnableEueCorrelationForPartialSnapshot() {
        return enableEueCorrelationForPartialSnapshot;
    }

    public boolean isCorrelationSplitDisabled() {
        return correlationSplitDisabled;
    }

    public boolean isAxis2TransportCorrelationEnabled() {
        return axis2TransportCorrelationEnabled;
    }

    /** The names of the web-service endpoints that the service stacks have published. */
    public Set<String> getWebServiceEndpoints() {
        return webServiceEndpoints;
    }

    public boolean isWebServiceExitSuppressionEnabled() {
        return webServiceExitSuppressionEnabled;
    }

    public boolean isIgnoreExitCallOnReEntry() {
        return ignoreExitCallOnReEntry;
    }

    public boolean isPoolableHashMapEnabled() {
        return poolableHashMapEnabled;
    }

    public boolean isSaveAllExitCalls() {
        return saveAllExitCalls;
    }

    public boolean isEnableSoapHeaderCorrelation() {
        return enableSoapHeaderCorrelation;
    }

    public boolean isEnableXmlIdentification() {
        return enableXmlIdentification;
    }

    public boolean isEnableJsonIdentification() {
        return enableJsonIdentification;
    }

    public boolean isGroupUnmonitoredBackends() {
        return groupUnmonitoredBackends;
    }

    public boolean isLocalOnlySQLCache() {
        return localOnlySQLCache;
    }

    public boolean isSpringIntegrationEntryPointDetectionEnabled() {
        return springIntegrationEntryPointDetectionEnabled;
    }

    /** Whether a message of that name starts a business transaction: detection is on and the controller does not exclude it. */
    public boolean matchesEntryPoint(String name) {
        return springIntegrationEntryPointDetectionEnabled && !isTransactionExcluded(name, TransactionEntryPointType.POJO);
    }

    public boolean isNumMaxCorrelationHeaderSizeWarningsHit() {
        return numMaxCorrelationHeaderSizeWarningsHit;
    }

    public boolean isPercentileMetricsEnabled() {
        return percentileMetricsEnabled;
    }

    public int getMinLoadForDiagnosticSessionEvaluation() {
        return minLoadForDiagnosticSessionEvaluation;
    }

    public int getMinSlowRequestCaptureTime() {
        return minSlowRequestCaptureTime;
    }

    public int getMaxDataGatherer() {
        return maxDataGatherer;
    }

    public int getMaxDataLengthPerGatherer() {
        return maxDataLengthPerGatherer;
    }

    public int getMaxDataPointsPerGatherer() {
        return maxDataPointsPerGatherer;
    }

    public int getMaxPreparedStatementGlobalCacheSize() {
        return maxPreparedStatementGlobalCacheSize;
    }

    public int getMinARTToCaptureBTCPU() {
        return minARTToCaptureBTCPU;
    }

    public int getHttpBackendResolutionFirstNSegments() {
        return httpBackendResolutionFirstNSegments;
    }

    public int getHttpBackendResolutionLastNSegments() {
        return httpBackendResolutionLastNSegments;
    }

    public int getMaxDiscoveredBackends() {
        return maxDiscoveredBackends;
    }

    public int getMaxLogMessagesPerSnapshot() {
        return maxLogMessagesPerSnapshot;
    }

    public int getMaxDeferredExitCallCount() {
        return maxDeferredExitCallCount;
    }

    public int getMaxMetricNameLength() {
        return maxMetricNameLength;
    }

    public int getMaxCorrelationHeaderSize() {
        return getMaxHeaderLength();
    }

    public long getDeleteOrphanedCRCsAfter() {
        return deleteOrphanedCRCsAfter;
    }

    /**
     * Registers an observer of the agent service's configuration changes.
     */
    public void addChangeObserver(Observer observer) {
        TransactionMonitorAgentService.addChangeObserver(observer);
    }

    public void setDevelopmentMode(boolean developmentMode) {
        this.developmentMode = developmentMode;
        AgentKernel.getInstance().setDevMode(developmentMode);
        notifyStateObservers();
    }

    public boolean isDevMode() {
        return developmentMode;
    }

    // the snapshot service's view of the monitor

    private final List<Observer> limitsObservers = new CopyOnWriteArrayList<Observer>();
    private final List<Observer> stateObservers = new CopyOnWriteArrayList<Observer>();
    private volatile boolean limitsOverridden;

    /** Whether the agent's limits are lifted (the snapshot service then tracks every transaction). */
    public boolean isLimitsOverridden() {
        return limitsOverridden;
    }

    public boolean isUnlimited() {
        return limitsOverridden;
    }

    /** Registers an observer of the limits override; it is given the new state as a Boolean. */
    public void addLimitsObserver(Observer observer) {
        limitsObservers.add(observer);
    }

    /** Registers an observer of the development mode (every transaction snapshotted); it is given the new state as a Boolean. */
    public void registerObserver(Observer observer) {
        stateObservers.add(observer);
    }

    /** The snapshot limits of exit calls, that the call-stack samplers read. */
    public SnapshotConfig getSnapshotConfig() {
        return SnapshotConfig.getInstance();
    }

    /** The event service that the monitor's parts publish their events through. */
    public CommonServices getEventService() {
        return commonServices;
    }

    /** The agent's sending of events, that the application's shutdown stops. */
    public AgentCommunicationService getAgentCommunicationService() {
        return new AgentCommunicationService(commonServices);
    }

    /** The node's configuration channel, that keeps what the agent learns of its application server. */
    public IConfigurationChannel getServerInfo() {
        return getConfigChannel();
    }

    /**
     * Whether the recording of development mode is off (the agent service turns it off when
     * memory runs short).
     */
    public boolean isRecordingDisabled() {
        return !developmentMode;
    }

    public AgentContext getServiceContext() {
        return serviceContext;
    }

    /**
     * The kernel's binding of this service, which is its service context (the agent service casts
     * it so too).
     */
    public AgentContext getAgentBinding() {
        return serviceContext;
    }

    /**
     * The business-transaction counters of this agent, kept in the kernel's metric registry.
     */
    public MetricsReporter getMetricsReporter() {
        return metricsReporter;
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsReporter getTransactionMetricsReporter() {
        return metricsReporter.getTransactionReporter();
    }

    /**
     * The judge of each request's response time against its business transaction's thresholds.
     */
    public ThresholdEvaluator getThresholdEvaluator() {
        return thresholdEvaluator;
    }

    public ThresholdEvaluator getThresholdChecker() {
        return getThresholdEvaluator();
    }

    /**
     * What becomes of a transaction's snapshot in progress at its end.
     */
    public TransactionSnapshotTracker getSnapshotTracker() {
        return snapshotTracker;
    }

    /** Records the data of a transaction's trackers into its snapshot. */
    public TrackerRecorder getTrackerRecorder() {
        return trackerRecorder;
    }

    public KernelContext getKernel() {
        return kernelContext;
    }

    public CommonServices getCommonServices() {
        return commonServices;
    }

    public SnapshotService getSnapshotService() {
        return snapshotService;
    }

    public IConfigManager getConfigManager() {
        return configManager;
    }

    public IConfigurationChannel getConfigurationChannel() {
        return configManager == null ? null : configManager.getIConfigChannel();
    }

    public IConfigurationChannel getConfigChannel() {
        return getConfigurationChannel();
    }

    /**
     * The agent's registration with the controller (ids, controller address, enabled state), as
     * the configuration channel holds it.
     */
    public IConfigurationChannel getAgentContext() {
        return getConfigurationChannel();
    }

    public IConfigurationChannel getAgentIdentity() {
        return getConfigurationChannel();
    }

    /**
     * The application this agent reports under (its id and name), as the running hub's
     * configuration channel holds it.
     */
    public static IConfigurationChannel getApplicationInfo() {
        return getInstance().getConfigurationChannel();
    }

    /**
     * The socket I/O monitor that exit calls hand their network activity to.
     */
    public NetworkTransactionMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    /**
     * The longest correlation header that the exit calls may send.
     */
    public int getMaxHeaderLength() {
        return maxHeaderLength;
    }

    /**
     * Whether the agent property of that name, from the agent's configuration, is set to true.
     */
    public boolean isPropertyEnabled(String name) {
        return configData != null && Boolean.parseBoolean(configData.getProperties().get(name));
    }

    /**
     * Whether exit calls made outside any business transaction are captured.
     */
    public boolean isOrphanCaptureEnabled() {
        return orphanCaptureEnabled;
    }

    public boolean isExitCallCountEnabled() {
        return exitCallCountEnabled;
    }

    public boolean isBackendDisabled() {
        return backendDisabled;
    }

    /** Whether exit interceptors only pass the correlation header on, recording no exit call; off, as nothing sets it. */
    public boolean isCorrelationOnlyMode() {
        return false;
    }

    /**
     * Whether the transaction may record one more exit call: it holds fewer than the maximum.
     */
    public boolean shouldRecordExitCall(TransactionContext4 transaction) {
        return transaction.getExitCallCount() < getMaxExitCalls();
    }

    /**
     * A correlation header that cannot be built is logged at warn level once; then at debug level.
     */
    public boolean isErrorLogged() {
        return correlationErrorLogged;
    }

    public void markErrorLogged() {
        correlationErrorLogged = true;
    }

    /**
     * The agent's exchange with the controller about exit calls: the business-transaction registry's,
     * over its registry of backends.
     */
    public ExitCallManager2 getExitCallManager() {
        return getBusinessTransactionRegistry().getExitCallReporter();
    }

    public SignatureCache getSignatureCache() {
        return signatureCache;
    }

    /**
     * The per-exit-type switches that the exit-call interceptors consult.
     */
    public ExitPointSettings getExitPointSettings() {
        return exitPointSettings;
    }

    /**
     * The end-user-monitoring injection state of the request this thread serves.
     */
    public EUMContext getEumContext() {
        return EUMContext.current();
    }

    /** Whether the default range of HTTP error codes reports errors. */
    public boolean isDefaultErrorCodesEnabled() {
        return HttpErrorCode.isDefaultEnabled();
    }

    /** Whether the body of an error response is recorded for its error. */
    public boolean isResponseBodyCaptureEnabled() {
        return responseBodyCaptureEnabled;
    }

    /** Whether a servlet rule's property condition applies to every request, whatever its method. */
    public boolean isPropertyConditionForced() {
        return propertyConditionForced;
    }

    public boolean isMethodSplitTracingEnabled() {
        return methodSplitTracingEnabled;
    }

    public boolean isXmlPayloadTracingEnabled() {
        return xmlPayloadTracingEnabled;
    }

    /**
     * Opens the request context of the thread's HTTP request: the request is its tracking key and
     * the response its attachment.
     */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3 createRequestContext(Object request, Object response,
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType) {
        TransactionContext requestContext = new TransactionContext(entryPointType, transactionType);
        requestContext.setTrackingKey(request);
        requestContext.setAttachment(response);
        threadContexts.get().setRequestContext(requestContext);
        return requestContext;
    }

    /** Whether requests of the HTTP method are tracked: all are, but the methods set apart. */
    public boolean isTrackedMethod(String httpMethod) {
        return !untrackedHttpMethods.contains(httpMethod);
    }

    /** Whether the request URI is one marked for the servlet dispatcher's notice (none unless marked). */
    public boolean isMarkedUri(String uri) {
        return markedUris.contains(uri);
    }

    public TransactionContext2 getTransactionContext() {
        return threadContexts.get();
    }

    public TransactionContext2 getThreadContext() {
        return getTransactionContext();
    }

    /** The thread's marker of a running message receive. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ReceiveMarker getReceiveMarker() {
        return (com.fenvetra.ee.agent.appagent.services.transactionmonitor.ReceiveMarker) getThreadContext()
                .get(com.fenvetra.ee.agent.appagent.services.transactionmonitor.ReceiveMarker.class);
    }

    /** The thread's transaction context, as the log shows it. */
    public String describeCurrentContext() {
        return String.valueOf(getThreadContext());
    }

    public TransactionMonitor getRegistry() {
        return this;
    }

    public TransactionMonitor getTransactionRegistry() {
        return this;
    }

    public TransactionMonitor getContextManager() {
        return this;
    }

    /**
     * The incoming correlation state of the running transaction of this thread, as discovery
     * reads it before the transaction's business transaction is known.
     */
    public TransactionState getTransactionState() {
        return getActiveTransaction();
    }

    /** Whether the running transaction of this thread is over and whether discovery is off; null when none runs. */
    public TransactionStatus getTransactionStatus() {
        TransactionContext4 transaction = getActiveTransaction();
        return transaction == null ? null
                : new TransactionStatus(transaction.isCompleted(), getTransactionContext().isDiscoveryDisabled());
    }

    /** Hands the caller's correlation header to the transaction about to start on this thread. */
    public void applyCorrelationHeader(String correlationHeader) {
        prepareTransaction();
        getActiveTransaction().setCorrelationHeader(correlationHeader);
    }

    /** Hands the caller's call chain to the transaction about to start on this thread. */
    public void setActiveCallChain(CallChain callChain) {
        prepareTransaction();
        getActiveTransaction().setCallChain(callChain);
    }

    public void setCorrelationHeader(String correlationHeader) {
        applyCorrelationHeader(correlationHeader);
    }

    public void setCallChain(CallChain callChain) {
        setActiveCallChain(callChain);
    }

    public void activateContext(TransactionContext4 transaction) {
        activate(transaction);
    }

    public TransactionContext4 createTransactionContext(List<String> exitPointTypes, List<String> exitPointNames,
            List<String> exitPointSubTypes, List<String> entryPointTypes, List<String> alternativeExitPointTypes,
            List<String> callerTransactions, BusinessTransactionType transactionType,
            TransactionEntryPointType entryPointType, List<ExitPointEntry> exitPoints) {
        return createActiveTransaction(exitPointTypes, exitPointNames, exitPointSubTypes, entryPointTypes,
                alternativeExitPointTypes, callerTransactions, transactionType, entryPointType, exitPoints);
    }

    public TransactionContext4 createTransaction(List<String> exitPointTypes, List<String> exitPointNames,
            List<String> exitPointSubTypes, List<String> entryPointTypes, List<String> alternativeExitPointTypes,
            List<String> callerTransactions, BusinessTransactionType transactionType,
            TransactionEntryPointType entryPointType, List<ExitPointEntry> exitPoints) {
        return createTransactionContext(exitPointTypes, exitPointNames, exitPointSubTypes, entryPointTypes,
                alternativeExitPointTypes, callerTransactions, transactionType, entryPointType, exitPoints);
    }

    public TransactionMonitor getCorrelationInfo() {
        return getTransactionRegistry();
    }

    /** Binds the running transaction of this thread to the business transaction that discovery found. */
    public void setCurrentTransaction(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext businessTransaction) {
        prepareTransaction();
        getActiveTransaction().setBusinessTransaction(businessTransaction);
    }

    /**
     * The running transaction of this thread, continuing the caller's transaction through its exit
     * points; the caller's preferred exit-point types and names are not used by this agent.
     */
    public TransactionContext4 createActiveTransaction(List<?> exitPointTypes, List<?> exitPointNames,
            List<?> exitPointSubTypes, List<?> entryPointTypes, List<?> alternativeExitPointTypes,
            List<String> callerTransactions, BusinessTransactionType transactionType,
            TransactionEntryPointType entryPointType, List<ExitPointEntry> exitPoints) {
        prepareTransaction();
        TransactionContext4 transaction = getActiveTransaction();
        if (exitPoints != null) {
            transaction.getExitPoints().addAll(exitPoints);
        }
        return transaction;
    }

    /** Makes the transaction the running one of this thread. */
    public void activate(TransactionContext4 transaction) {
        threadContexts.get().setTransaction(transaction);
        transaction.setActive(true);
    }

    /** Whether business transactions of this id are monitored whatever their own flags say. */
    public boolean isMonitored(long businessTransactionId) {
        return monitoredTransactionIds.contains(businessTransactionId);
    }

    /** Whether the business transaction of that transaction is monitored (false before it has one). */
    public boolean isMonitored(TransactionContext4 transaction) {
        return transaction.getBusinessTransaction() != null && isMonitored(transaction.getBusinessTransaction().getId());
    }

    /** Whether the controller ignores or disabled the business transaction of that name and type. */
    public boolean isTransactionExcluded(String name, TransactionEntryPointType entryPointType) {
        BusinessTransactionRegistry registry = getBusinessTransactionRegistry();
        return registry != null
                && registry.isExcluded(new RegistryListener(name, entryPointType, TransactionMonitorAgentService.getComponentId()));
    }

    /** A caller's correlation is ignored while correlation is off. */
    public boolean isCorrelationIgnored(List<ExitPointEntry> exitPoints, String correlationType) {
        return !isCorrelationEnabled();
    }

    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionInfoQueue transactionInfoQueue =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionInfoQueue(1000);
    private volatile com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointContext entryPointContext;
    private volatile com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServletEntryPointContext servletEntryPointContext =
            new com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServletEntryPointContext(
                    new java.util.ArrayList(), new java.util.ArrayList<String>(), null, false);
    private final Set<RegistryListener> registryListeners = ConcurrentHashMap.newKeySet();

    /** The infos of the transactions that ended on the entry-point interceptors. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionInfoQueue getTransactionInfoQueue() {
        return transactionInfoQueue;
    }

    /** The discovery at custom entry points; none until a discovery of them is configured. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointContext getEntryPointContext() {
        return entryPointContext;
    }

    /** The discovery at servlet entry points; off until one is configured. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServletEntryPointContext getServletEntryPointContext() {
        return servletEntryPointContext;
    }

    /** A transaction started at a discovered custom entry point: it continues a caller only when it says so. */
    public void onTransactionStarted(TransactionContext4 transaction,
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointContext context,
            AgentConfiguration configuration, boolean continuing) {
        transaction.setContinuing(continuing);
    }

    /** The correlation tracking of this thread's entry point: its end clears it. */
    public TransactionContext3 getCorrelationTracker() {
        return threadContexts.get();
    }

    /**
     * Records the transaction that ended on its business transaction: its call and response time from its start and,
     * when it ended with errors, one error; its errors go to the error service.
     */
    public void recordTransaction(TransactionContext4 transaction, long startTime) {
        if (startTime >= 0) {
            long duration = com.fenvetra.ee.util.TimeUtils.currentTime() - startTime;
            new TransactionCompletionHandler(transaction).recordCompletion(transaction, null, (int) duration);
            if (transaction.hasErrors()) {
                transaction.getContext().getMetrics().getErrorCount().add(1L);
                for (ErrorDetails error : transaction.getErrors()) {
                    errorService.onTransactionEnd(error);
                }
            }
        }
    }

    /** The items of a transaction are collected once it is bound to its business transaction. */
    public boolean shouldCollectItems(TransactionContext4 transaction) {
        return transaction.getRequestData() != null;
    }

    public TransactionMonitor getDiscoveryNotifier() {
        return this;
    }

    /** Counts a name that found no room among the business transactions. */
    public void nameOverflowed(String name, TransactionEntryPointType entryPointType, boolean discovered) {
        recordSkippedTransaction();
    }

    public void addListener(RegistryListener key) {
        registryListeners.add(key);
    }

    public void removeListener(RegistryListener key) {
        registryListeners.remove(key);
    }

    private final Set<Long> overflowedBackendIds = ConcurrentHashMap.newKeySet();

    /** Whether the caller's backend of that id went to the overflow; none is marked so in this agent. */
    public boolean isBackendOverflowed(long backendId) {
        return overflowedBackendIds.contains(backendId);
    }

    /**
     * Opens the running business transaction of this thread, unless one is open already.
     */
    public void prepareTransaction() {
        TransactionContext3 ctx = threadContexts.get();
        if (ctx.getTransaction() == null) {
            ctx.setTransaction(new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2(null, this));
        }
    }

    /**
     * Returns the running business transaction of this thread, opened first if there is none.
     */
    public TransactionContext4 initializeTransactionReporter() {
        prepareTransaction();
        return getSession();
    }

    public TransactionContext4 getSession() {
        return threadContexts.get().getTransaction();
    }

    public TransactionContext4 getCurrentTransaction() {
        return getSession();
    }

    public TransactionContext4 getCurrentTransactionContext() {
        return getSession();
    }

    public TransactionContext4 getCurrentParent() {
        return getSession();
    }

    public TransactionContext4 getCurrentContext() {
        return getSession();
    }

    public TransactionContext4 getActiveTransaction() {
        return getSession();
    }

    public TransactionContext4 getInvocationContext() {
        return getSession();
    }

    public TransactionContext4 getCurrentInvocationContext() {
        return getSession();
    }

    public TransactionContext4 getContext() {
        return getSession();
    }

    public TransactionContext4 getActiveSession() {
        return getSession();
    }

    public TransactionContext4 getActiveContext() {
        return getSession();
    }

    public TransactionContext4 getCurrentState() {
        return getSession();
    }

    public boolean isInTransaction() {
        return getSession() != null;
    }

    public boolean isActiveSession(TransactionContext4 session) {
        return session != null && session == getSession() && session.isActive();
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3 getRequestContext() {
        return threadContexts.get().getRequestContext();
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3 getCurrentRequest() {
        return getRequestContext();
    }

    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3 getCurrentHttpContext() {
        return getRequestContext();
    }

    public ExitCall getCurrentExitCall() {
        TransactionContext4 session = getSession();
        return session == null ? null : session.getCurrentExitCall();
    }

    public ExitCall getCurrentExitPoint() {
        return getCurrentExitCall();
    }

    /** Drops the exit call left on this thread's transaction, or else on its request context. */
    public void clearExitCallState() {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext context = getSession() != null ? getSession() : getRequestContext();
        if (context != null) {
            context.setExitCall(null);
        }
    }

    /** Whether the JMS exit treats every producer class as one whose sends end the API's transaction; off, as nothing sets it. */
    public boolean isInterceptAllEnabled() {
        return false;
    }

    /**
     * Records an error seen in this thread's running business transaction.
     */
    public void report(ErrorDetails error) {
        TransactionContext4 session = getSession();
        if (session != null) {
            session.addError(error);
        }
    }

    public void addError(ErrorDetails error) {
        report(error);
    }

    public void record(ErrorDetails error) {
        report(error);
    }

    public void reportError(ErrorDetails error) {
        report(error);
    }

    public void process(ErrorDetails error) {
        report(error);
    }

    private final Map<String, java.util.concurrent.atomic.AtomicInteger> agentErrorCounts =
            new ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicInteger>();

    /**
     * Counts an error that the agent itself logged, by its logger and exception class.
     * @return how often that error was reported, at most {@link Short#MAX_VALUE}
     */
    public short reportError(ErrorInfo info, int callDepth, Level level) {
        String key = info.getLoggerName() + '|' + info.getExceptionClass();
        java.util.concurrent.atomic.AtomicInteger count = agentErrorCounts.get(key);
        if (count == null) {
            agentErrorCounts.putIfAbsent(key, new java.util.concurrent.atomic.AtomicInteger());
            count = agentErrorCounts.get(key);
        }
        return (short) Math.min(count.incrementAndGet(), Short.MAX_VALUE);
    }

    public TransactionMonitor getErrorHandler() {
        return this;
    }

    public TransactionMonitor getErrorCollector() {
        return getErrorHandler();
    }

    public TransactionMonitor getErrorRecorder() {
        return getErrorHandler();
    }

    public TransactionMonitor getErrorReporter() {
        return getErrorHandler();
    }

    public TransactionMonitor getErrorProcessor() {
        return getErrorHandler();
    }

    /**
     * The thread state that ending a transaction releases: the thread context of this thread.
     */
    public TransactionContext2 captureThreadState() {
        return getTransactionContext();
    }

    /**
     * Releases the transaction that a captured thread state still holds, once it has ended.
     */
    public void restoreThreadState(TransactionContext2 threadState, boolean release) {
        if (release && threadState != null) {
            threadState.setTransaction(null);
        }
    }

    /**
     * Runs that transaction on this thread.
     */
    public void bindToThread(TransactionContext4 transaction) {
        threadContexts.get().setTransaction(transaction);
    }

    /**
     * Starts a transaction of that business transaction on this thread.
     */
    public TransactionContext4 startTransaction(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext businessTransaction) {
        TransactionContext3 ctx = threadContexts.get();
        TransactionContext4 transaction = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2(businessTransaction, this);
        transaction.setCompletionHandler(new TransactionCompletionHandler(transaction));
        ctx.setTransaction(transaction);
        return transaction;
    }

    public void startTiming(TransactionContext4 transaction) {
        transaction.markStarted();
    }

    /**
     * Roots the call graph of that transaction's snapshot at that node.
     */
    public void initCallGraph(TransactionContext4 transaction, RootNodeKey rootNodeKey) {
        transaction.setRootNodeKey(rootNodeKey);
        if (snapshotService != null) {
            snapshotService.recordCallStack(transaction, rootNodeKey);
        }
    }

    /**
     * Starts the snapshot of a transaction found slow while it runs, its call graph rooted at that
     * node, unless it has one already.
     */
    public void startSnapshot(TransactionContext4 transaction, RootNodeKey rootNodeKey) {
        if (transaction.getSnapshotRequest() == null) {
            String policy = com.fenvetra.ee.util.ConstantKeys.policyName(
                    com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy.INFLIGHT_SLOW_SESSION,
                    com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy.INFLIGHT_SLOW_SESSION);
            transaction.setSnapshotRequest(transaction.createSnapshotRequest(policy, null, null));
            initCallGraph(transaction, rootNodeKey);
        }
    }

    /** The stall detector gave up on that transaction: it is marked as aborted. */
    public void onTransactionAbandoned(TransactionContext4 transaction, ThreadTimer timer) {
        transaction.setAborted(true);
    }

    /** Whether the snapshot of a stalled transaction takes the HTTP data of its request (nothing turns it off). */
    private final boolean httpStallCaptureEnabled = true;

    public boolean isHttpStallCaptureEnabled() {
        return httpStallCaptureEnabled;
    }

    public void clearCurrentTransaction() {
        threadContexts.get().clearTransaction();
    }

    /**
     * Lets this thread start no transaction of its own for the request it serves.
     */
    public void ignoreCurrentTransaction() {
        threadContexts.get().setIgnored(true);
    }

    /**
     * Drops that transaction from this thread once it has ended.
     */
    public void onTransactionEnd(TransactionContext4 transaction) {
        TransactionContext3 ctx = threadContexts.get();
        if (ctx.getTransaction() == transaction) {
            ctx.clearTransaction();
        }
    }

    /**
     * Ends the tracking of a transaction that has been reported: it counts as completed from now.
     */
    public static void completeTracking(TransactionContext4 transaction) {
        transaction.setCompleted(true);
    }

    /**
     * The tracker of the request ids that the running transactions were started for.
     */
    public SequenceTracker createTracker() {
        return sequenceTracker;
    }

    /** The tracker of the business transaction ids that started transactions run (ServletEntryPoint, TransactionContext2). */
    public SequenceTracker getTransactionTracker() {
        return sequenceTracker;
    }

    /** This thread's transaction state. */
    public TransactionContext3 getExecutionContext() {
        return threadContexts.get();
    }

    /**
     * Starts on this thread a transaction of the business transaction of that name and entry point type,
     * registered on first use, with the transaction info that the demarcator keeps it by; none when the
     * registry takes no more.
     */
    public TransactionContext4 startTransaction(TransactionEntryPointType entryPointType, BusinessTransactionType transactionType,
            com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule matchRule, String transactionName) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext businessTransaction =
                getBusinessTransactionRegistry().findOrCreateTransaction(transactionName, entryPointType, null);
        if (businessTransaction == null) {
            return null;
        }
        TransactionContext4 transaction = startTransaction(businessTransaction);
        if (transaction.getTransactionInfo() == null) {
            TransactionMonitorAgentService.getDemarcatorContext().createTransactionContext(transaction);
        }
        return transaction;
    }

    /** The exit-call chains kept by the destination that a transaction's last exit call went to. */
    public ExitCallCorrelator getExitCallCorrelator() {
        return exitCallCorrelator;
    }

    /** Drops the business transaction of that id from the registry (EUM: a transaction no longer active). */
    public void removeTransaction(long id) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext businessTransaction =
                getBusinessTransactionRegistry().getTransactionById(Long.valueOf(id));
        if (businessTransaction != null) {
            getBusinessTransactionRegistry().removeTransaction(businessTransaction.getName(), businessTransaction.getEntryPointType());
        }
    }

    /** Whether an interceptor drops the snapshot state left on its session before it begins; nothing asks for it. */
    public boolean shouldClearSnapshotState() {
        return false;
    }

    /** A traced session has ended on this thread: the thread runs its transaction no more. */
    public void onSessionEnd(boolean tracedRequest) {
        clearCurrentTransaction();
    }

    /** Counts a request that was paused while its transaction ran. */
    public void recordPausedRequest() {
        pausedRequests.increment();
    }

    /** The count of incoming calls correlated across applications. */
    public com.fenvetra.ee.util.spi.LongCounter getPassthroughCounter() {
        return passthroughCounter;
    }

    public com.fenvetra.ee.agent.debug.AgentDebugEventSender getSnapshotEventSender() {
        return com.fenvetra.ee.agent.debug.AgentDebugEventSender.getInstance();
    }

    /** Ends the snapshot of that transaction before it is submitted. */
    public static void finishSnapshot(TransactionContext4 transaction) {
        com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest snapshot = transaction.getSnapshot();
        if (snapshot != null) {
            snapshot.complete();
        }
    }

    /** Hands the hotspots found in that transaction to its snapshot. */
    public void addHotspots(TransactionContext4 transaction, com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotTracker hotspots) {
        com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest snapshot = transaction.getSnapshot();
        if (snapshot != null) {
            snapshot.setHotspotTracker(hotspots);
        }
    }

    /** The controller's ids of the thread tasks that custom activities are handed on by (see CorrelationCache). */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationCache getCorrelationCache() {
        return correlationLookup;
    }

    /** Where the exit-call chains of sessions that ended with asynchronous exits are kept, by destination. */
    public ExitCallCorrelator getAsyncExitTracker() {
        return exitCallCorrelator;
    }

    private final Map<Object, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.MessageDestination> asyncExits =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Object, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.MessageDestination>());

    /** Keeps the times of an asynchronous exit call by the object that the call goes on with. */
    public void registerAsyncExit(Object monitoredObject, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.MessageDestination times) {
        asyncExits.put(monitoredObject, times);
    }

    /** What hears of the business transaction names that discovery registers: the hub. */
    public TransactionMonitor getDiscovery() {
        return this;
    }

    /** The cookies of a request, by name, as the reflective request accessor reads them; null when it has none. */
    public Map<String, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails> getRequestCookies(Object request) {
        return com.fenvetra.ee.agent.appagent.services.transactionmonitor.ReflectiveRequestAccessor.getInstance().loadCookies(LOG, request);
    }

    /** An entry point's identifier found the call's business transaction: the transaction prepared for the call gives way to its own. */
    public void onTransactionMatched() {
        abandonTransaction();
    }

    /** An entry point's identifier found no registered business transaction for the call: the prepared transaction is dropped. */
    public void onTransactionUnmatched() {
        abandonTransaction();
    }

    /** Tells the debug listeners that a business transaction of that name was registered (or found registered). */
    public void recordTransaction(String name, TransactionEntryPointType entryPointType, boolean discovered) {
        if (com.fenvetra.ee.agent.debug.AgentDebugEventSender.hasTransactionEventListeners) {
            com.fenvetra.ee.agent.debug.AgentDebugEventSender.getInstance().onEvent(
                    new com.fenvetra.ee.agent.debug.events.AgentDebugTransactionEvent("registered", name, entryPointType, Boolean.valueOf(discovered)));
        }
    }

    /** What keeps the entry points that the loaded transaction definitions name (TransactionDefinitionLoader): the hub. */
    public TransactionMonitor getEntryPointRegistry() {
        return this;
    }

    public DefinitionCache getDefinitionCache() {
        return definitionCache;
    }

    /**
     * What was matched against the transaction definitions before they were loaded again. The matchers read the
     * definitions that each load replaces (TransactionDefinitionLoader.find*Definition), so nothing is kept here
     * and invalidating drops nothing.
     */
    public static class DefinitionCache {
        public void invalidate() {
        }
    }

    /** What reports the business transactions that this agent registers to the controller: the hub. */
    public TransactionMonitor getReporter() {
        return this;
    }

    /** Reports a business transaction registered by its callers' exit points to the controller. */
    public void registerNewTransaction(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext businessTransaction) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionReporter reporter = TransactionMonitorAgentService.getTransactionReporter();
        if (reporter != null) {
            reporter.reportTransactions(java.util.Collections.singletonList(businessTransaction.getName()));
        }
    }

    /** Signs this thread's request up as an entry point of that type. */
    public void registerEntryPoint(TransactionEntryPointType entryPointType, BusinessTransactionType transactionType) {
        setEntryPoint(entryPointType, transactionType, null, null);
    }

    /** What counts the slow hotspot-method calls of the running transactions: the hub. */
    public TransactionMonitor getLeafSampler() {
        return this;
    }

    /** Counts a slow call of a hotspot method in the hotspot call count of that transaction's business transaction. */
    public void recordLeafSample(TransactionContext4 transaction, long startTimeMillis) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext businessTransaction = transaction.getBusinessTransaction();
        if (businessTransaction != null && businessTransaction.getMetrics() != null) {
            businessTransaction.getMetrics().getHotspotCount().add(1L);
        }
    }

    public CorrelationLookup getCorrelationLookup() {
        return correlationLookup;
    }

    public AsyncTransactionTracker getAsyncTracker() {
        return asyncTracker;
    }

    public AsyncTransactionTracker getAsyncRegistry() {
        return asyncTracker;
    }

    public void registerAsyncTransaction(TransactionContext4 transaction) {
        asyncTracker.register(transaction);
    }

    /**
     * Ends the part of an asynchronous transaction that ran on this thread.
     */
    public void endAsyncSegment(TransactionContext4 transaction) {
        asyncTracker.unregister(transaction);
    }

    public boolean isSuspended() {
        return threadContexts.get().isSuspended();
    }

    /**
     * Drops the running business transaction and the request state of this thread.
     */
    public void resetThreadState() {
        threadContexts.get().clearRequestState();
    }

    public void clearCurrentContext() {
        resetThreadState();
    }

    /**
     * Drops the transaction state that this thread still holds where its work is done, and logs at the
     * given level the transaction it drops.
     */
    public void cleanup(Logger logger, Level level) {
        TransactionContext4 session = getSession();
        if (session != null) {
            logger.log(level, "Dropping the unfinished transaction of this thread: " + session);
        }
        resetThreadState();
    }

    /** Whether the business transactions of POJO entry points are discovered (nothing turns it off). */
    private final boolean pojoDetectionEnabled = true;

    public boolean isPojoDetectionEnabled() {
        return pojoDetectionEnabled;
    }

    /** The name that a receive found for the business transaction its thread starts next. */
    private final ThreadLocal<String> pendingBTNames = new ThreadLocal<String>();

    public void setPendingBTName(String name) {
        pendingBTNames.set(name);
    }

    /** The pending name of this thread's next business transaction, once (null when none is set). */
    public String takePendingBTName() {
        String name = pendingBTNames.get();
        pendingBTNames.remove();
        return name;
    }

    public void abandonTransaction() {
        threadContexts.get().clearTransaction();
    }

    /*
     * The monitor's settings that the agent service hands the hub none of yet (their property
     * names are hidden in its string table): each keeps the value that leaves its feature in the
     * state its callers expect by default.
     */
    private final boolean callCaptureEnabled = false;
    private final boolean configFrozen = false;
    private final boolean limitDisabled = false;
    private final boolean registrationLocked = false;
    private final int maxCallChainLevel = 10;
    private final int minimumVolume = 0;
    private final AtomicLong skippedTransactions = new AtomicLong();
    private final Map<TransactionEntryPointType, AtomicLong> ignoredTransactions =
            new ConcurrentHashMap<TransactionEntryPointType, AtomicLong>();

    public boolean isCallCaptureEnabled() {
        return callCaptureEnabled;
    }

    public boolean isConfigFrozen() {
        return configFrozen;
    }

    public boolean isLimitDisabled() {
        return limitDisabled;
    }

    public boolean isRegistrationLocked() {
        return registrationLocked;
    }

    /**
     * Whether new requests are refused: the agent is disabled or monitoring is paused.
     */
    public boolean isOverloaded() {
        return disabled || isPaused();
    }

    public int getMaxTransactionCount() {
        return getTransactionLimit();
    }

    public int getMaxCount() {
        return getTransactionLimit();
    }

    /**
     * How many hops a call chain may have before the agent stops correlating it.
     */
    public int getMaxLevel() {
        return maxCallChainLevel;
    }

    public int getMinimumVolume() {
        return minimumVolume;
    }

    /**
     * The limit that a refused correlation header ran into, for its log line: the maximum
     * header size.
     */
    public int getErrorValue() {
        return getMaxHeaderLength();
    }

    /**
     * Counts a request that the entry-point interceptors skipped (the monitor was overloaded).
     */
    public void recordSkippedTransaction() {
        long skipped = skippedTransactions.incrementAndGet();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Skipped transactions: " + skipped);
        }
    }

    /**
     * Counts a request of that entry-point type that was excluded from monitoring.
     */
    public void recordIgnoredTransaction(TransactionEntryPointType entryPointType, BusinessTransactionType transactionType) {
        AtomicLong count = ignoredTransactions.get(entryPointType);
        if (count == null) {
            ignoredTransactions.putIfAbsent(entryPointType, new AtomicLong());
            count = ignoredTransactions.get(entryPointType);
        }
        long ignored = count.incrementAndGet();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Ignored " + entryPointType + "/" + transactionType + " transactions: " + ignored);
        }
    }

    /**
     * The tier and node this agent reports as: the configuration channel's component.
     */
    public TransactionMonitor getAgentInfo() {
        return this;
    }

    public String getAgentName() {
        return getConfigurationChannel().getComponentName();
    }

    public IConfigurationChannel getAgentState() {
        return getConfigurationChannel();
    }

    private volatile boolean boundedCacheEnabled;
    private ExitPointReporter exitPointReporter;
    private final java.util.Map<Object, TransactionInfo> activityInfos =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Object, TransactionInfo>());
    private final java.util.Map<Object, TransactionContext4> activityTransactions =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Object, TransactionContext4>());
    private final ThreadLocal<com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3> savedStates =
            new ThreadLocal<com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3>();

    /** The instrumentation site of the BCI engine: where the custom-activity rule sets are bound. */
    public com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationSite getInstrumentationSite() {
        return serviceContext.getService(BciEngineService.class).getInstrumentationSite();
    }

    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig exitPointConfig;

    /** The monitor's configuration: the hub itself. */
    public TransactionMonitor getConfig() {
        return this;
    }

    /** The exit-point configuration of the agent's properties over the exit handlers, made on first use. */
    public synchronized com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig getExitPointConfig() {
        if (exitPointConfig == null) {
            exitPointConfig = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig(
                    configData != null ? configData.getProperties() : new java.util.HashMap<String, String>(), exitPointHandlers);
        }
        return exitPointConfig;
    }

    /** The snapshot policy mode that the snapshot service read from the node properties. */
    public int getMode() {
        return com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig.policyMode;
    }

    private final java.util.Map<Object, com.fenvetra.ee.agent.appagent.services.transactionmonitor.ContinuationInfo> continuations =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Object, com.fenvetra.ee.agent.appagent.services.transactionmonitor.ContinuationInfo>());

    /**
     * Keeps what the transaction running on this thread hands to the object that it forks a thread with, the
     * transaction being the continuation's parent; the continuation kept for that object before, or null.
     */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ContinuationInfo registerContinuation(Object forked,
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.ContinuationInfo continuation) {
        continuation.setParentTransaction(getSession());
        return continuations.put(forked, continuation);
    }

    /** What a transaction handed to the forked object, or null. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.ForkTraceContext getForkTraceContext(Object forked) {
        return forked == null ? null : continuations.get(forked);
    }

    /** Finds or creates in the registry the business transaction that the transaction info belongs to; none for no info. */
    public void registerTransaction(TransactionInfo info) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext businessTransaction =
                info == null ? null : info.getTransactionConfig();
        if (businessTransaction != null) {
            getBusinessTransactionRegistry().findOrCreateTransaction(businessTransaction.getName(),
                    businessTransaction.getEntryPointType(), null);
        }
    }

    /**
     * Keeps the call chain of a custom activity with the data object that carries it to its consumer,
     * and the transaction that produced it.
     */
    public void registerTransactionInfo(Object dataObj, TransactionInfo info) {
        activityInfos.put(dataObj, info);
        TransactionContext4 producer = getSession();
        if (producer != null) {
            activityTransactions.put(dataObj, producer);
        }
    }

    /** The transaction that produced the activity carried by that object, or null; removed when asked. */
    public TransactionContext4 getActivityTransactionContext(Object dataObj, boolean remove) {
        return remove ? activityTransactions.remove(dataObj) : activityTransactions.get(dataObj);
    }

    /**
     * The call chain that the data object carries: the one registered with it, else the running
     * transaction's when the existing chain is used, else none (TransactionInfo.EMPTY).
     */
    public CallChain getCallChain(Object dataObj, boolean useExistingChain) {
        TransactionInfo info = activityInfos.get(dataObj);
        if (info != null) {
            return info;
        }
        TransactionContext4 session = getSession();
        if (useExistingChain && session != null && session.getCallChain() != null) {
            return session.getCallChain();
        }
        return TransactionInfo.EMPTY;
    }

    /** The marker of the call chain registered with the data object, or null. */
    public String getMarkerValue(Object dataObj) {
        TransactionInfo info = activityInfos.get(dataObj);
        return info != null ? info.getMarker() : null;
    }

    /** The thread's state from before it took up a custom activity, or null. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3 getSavedState() {
        return savedStates.get();
    }

    public void clearSavedState() {
        savedStates.remove();
    }

    /** Makes the transaction the thread's again, with the call chain it carried. */
    public void restoreState(TransactionContext4 transaction, CallChain callChain) {
        if (transaction != null) {
            activate(transaction);
            if (callChain != null) {
                transaction.setCallChain(callChain);
            }
        }
    }

    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AbstractMetricService exitCallMetricManager;

    /**
     * The exit-call metrics of this agent as a whole, beside those of each business transaction.
     */
    public synchronized com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AbstractMetricService getExitCallMetricManager() {
        if (exitCallMetricManager == null) {
            exitCallMetricManager = com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator.getInstance()
                    .createMetricContext(getAgentInfo().getAgentName());
        }
        return exitCallMetricManager;
    }

    /**
     * Whether the JDBC statement caches are bounded caches rather than plain LRU maps.
     */
    public boolean isBoundedCacheEnabled() {
        return boundedCacheEnabled;
    }

    /**
     * The number of statements that the JDBC statement caches hold.
     */
    public int getCacheSize() {
        return SnapshotManager2.defaultCacheSize;
    }

    /**
     * The correlation state of the request this thread serves.
     */
    public CorrelationContext getCorrelationContext() {
        return threadContexts.get().getEumSink();
    }

    /**
     * Runs a reporter of the agent's own state periodically.
     */
    public void registerReporter(Runnable reporter) {
        AgentConfiguration.getScheduler().schedulePeriodic(reporter, 60L, 1800L, AgentTimeUnit.SECONDS);
    }

    /**
     * The exit-point counters of this agent, kept in the kernel's metric registry.
     */
    public synchronized ExitPointReporter getExitPointReporter() {
        if (exitPointReporter == null) {
            exitPointReporter = new ExitPointReporter(
                    serviceContext.getService(com.fenvetra.ee.agent.appagent.kernel.AgentContext.class));
        }
        return exitPointReporter;
    }

    /**
     * Whether the named boolean property of this service is set to true.
     */
    public boolean isEnabled(String property) {
        return configData != null && Boolean.parseBoolean(configData.getProperties().get(property));
    }

    /**
     * The comma-separated values of the named property of this service; none when it is not set.
     */
    public String[] getStringArray(String property) {
        String value = configData == null ? null : configData.getProperties().get(property);
        return StringUtils.isEmpty(value) ? new String[0] : value.trim().split("\\s*,\\s*");
    }

    /**
     * The business transaction that this thread holds suspended, to be resumed; none when the
     * thread runs none or runs it.
     */
    public TransactionContext4 getPendingSession() {
        TransactionContext3 ctx = threadContexts.get();
        return ctx.isSuspended() ? ctx.getTransaction() : null;
    }

    /**
     * The transaction state of this thread, which marks whether the thread is inside an entry point.
     */
    public TransactionContext3 getEntryState() {
        return threadContexts.get();
    }

    private TransactionMetricsRecorder infoPointMetrics;

    /**
     * The counters of the information points, kept in the kernel's metric registry.
     */
    public synchronized TransactionMetricsRecorder getInfoPointMetrics() {
        if (infoPointMetrics == null) {
            infoPointMetrics = new TransactionMetricsRecorder(
                    serviceContext.getService(com.fenvetra.ee.agent.appagent.kernel.AgentContext.class));
        }
        return infoPointMetrics;
    }

    private volatile boolean jbossWsTrackingEnabled = true;

    /** Whether the JBoss web-service stack's service calls start business transactions. */
    public boolean isJBossWsTrackingEnabled() {
        return jbossWsTrackingEnabled;
    }

    // the controller's configuration answer, as the config handler hands it on

    /** The settings of the business-transaction registry: the hub keeps them itself. */
    public TransactionMonitor getSettings() {
        return this;
    }

    /** Puts the registry settings of the controller's answer in force (the registry's capacity is the BT limit); an answer without them changes nothing. */
    public void update(com.fenvetra.ee.rest.controller.request.RegistrySettings settings) {
        if (settings != null) {
            transactionLimit = settings.getTransactionLimit();
            btLockdownInEffect = settings.isBTLockdownInEffect();
            getBusinessTransactionRegistry().update(null, new com.fenvetra.ee.util.spi.ConfigurationChangeEvent(transactionLimit));
        }
    }

    /** The business transactions that are monitored whatever their own flags say, as the controller lists them. */
    public void setSupportedTransactions(java.util.Collection<Long> supportedTransactions) {
        monitoredTransactionIds.retainAll(supportedTransactions);
        monitoredTransactionIds.addAll(supportedTransactions);
    }

    /** Applies the transaction definitions again, once the rules they are instrumented with changed. */
    public void refreshConfig() {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionReporter reporter =
                TransactionMonitorAgentService.getTransactionReporter();
        if (reporter != null) {
            reporter.refresh();
        }
    }

    /** The registry of the backends that the exit calls reach: the business-transaction registry's. */
    public ExitCallRegistry getBackendRegistry() {
        return getBusinessTransactionRegistry().getExitCallRegistry();
    }

    /** The caches of the names that the entry points resolved: the hub flushes them. */
    public TransactionMonitor getSolverCache() {
        return this;
    }

    /** Drops the transaction names resolved so far, so that requests resolve them anew. */
    public void flushAll() {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionNameResolver.clearCaches();
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.StrutsActionInterceptor.clearCaches();
    }

    /** Drops the HTTP settings of the last XML configuration, before the next one is applied. */
    public void resetXmlConfig() {
        untrackedHttpMethods.clear();
        markedUris.clear();
    }

    /** What starts counting once monitoring runs: the business-transaction counters. */
    public MetricsReporter getWorker() {
        return metricsReporter;
    }

    /** The runtime signatures that the exit-call handlers worked out, dropped when the agent cleans up. */
    public Map<String, String[]> getCache() {
        return signatureCache.getEntries();
    }

    /**
     * Puts the transaction monitor's settings of the controller's answer in force, each by the name
     * the hub keeps it under; a setting that the answer does not carry keeps its value.
     */
    public void applyTransactionSettings(com.fenvetra.ee.rest.controller.request.TransactionSettings settings) {
        if (settings == null) {
            return;
        }
        currentSettings = settings;
        paused = flag(settings, "paused", paused);
        enableOnReceiveCorrelation = flag(settings, "enableOnReceiveCorrelation", enableOnReceiveCorrelation);
        enableCompletionListenerCorrelation = flag(settings, "enableCompletionListenerCorrelation", enableCompletionListenerCorrelation);
        collectUserDataSync = flag(settings, "collectUserDataSync", collectUserDataSync);
        enableDefaultHTTPErrorCode = flag(settings, "enableDefaultHTTPErrorCode", enableDefaultHTTPErrorCode);
        captureErrorURLs = flag(settings, "captureErrorURLs", captureErrorURLs);
        btCPUMonitoringEnabled = flag(settings, "btCPUMonitoringEnabled", btCPUMonitoringEnabled);
        fallBackToWebServiceUri = flag(settings, "fallBackToWebServiceUri", fallBackToWebServiceUri);
        useOldServletSplitOnGetParameterRule = flag(settings, "useOldServletSplitOnGetParameterRule", useOldServletSplitOnGetParameterRule);
        enableEueCorrelationForPartialSnapshot = flag(settings, "enableEueCorrelationForPartialSnapshot", enableEueCorrelationForPartialSnapshot);
        correlationSplitDisabled = flag(settings, "correlationSplitDisabled", correlationSplitDisabled);
        axis2TransportCorrelationEnabled = flag(settings, "axis2TransportCorrelationEnabled", axis2TransportCorrelationEnabled);
        webServiceExitSuppressionEnabled = flag(settings, "webServiceExitSuppressionEnabled", webServiceExitSuppressionEnabled);
        ignoreExitCallOnReEntry = flag(settings, "ignoreExitCallOnReEntry", ignoreExitCallOnReEntry);
        poolableHashMapEnabled = flag(settings, "poolableHashMapEnabled", poolableHashMapEnabled);
        saveAllExitCalls = flag(settings, "saveAllExitCalls", saveAllExitCalls);
        enableSoapHeaderCorrelation = flag(settings, "enableSoapHeaderCorrelation", enableSoapHeaderCorrelation);
        enableXmlIdentification = flag(settings, "enableXmlIdentification", enableXmlIdentification);
        enableJsonIdentification = flag(settings, "enableJsonIdentification", enableJsonIdentification);
        groupUnmonitoredBackends = flag(settings, "groupUnmonitoredBackends", groupUnmonitoredBackends);
        localOnlySQLCache = flag(settings, "localOnlySQLCache", localOnlySQLCache);
        springIntegrationEntryPointDetectionEnabled = flag(settings, "springIntegrationEntryPointDetectionEnabled", springIntegrationEntryPointDetectionEnabled);
        percentileMetricsEnabled = flag(settings, "percentileMetricsEnabled", percentileMetricsEnabled);
        orphanCaptureEnabled = flag(settings, "orphanCaptureEnabled", orphanCaptureEnabled);
        exitCallCountEnabled = flag(settings, "exitCallCountEnabled", exitCallCountEnabled);
        backendDisabled = flag(settings, "backendDisabled", backendDisabled);
        responseBodyCaptureEnabled = flag(settings, "responseBodyCaptureEnabled", responseBodyCaptureEnabled);
        propertyConditionForced = flag(settings, "propertyConditionForced", propertyConditionForced);
        methodSplitTracingEnabled = flag(settings, "methodSplitTracingEnabled", methodSplitTracingEnabled);
        xmlPayloadTracingEnabled = flag(settings, "xmlPayloadTracingEnabled", xmlPayloadTracingEnabled);
        minLoadForDiagnosticSessionEvaluation = (int) number(settings, "minLoadForDiagnosticSessionEvaluation", minLoadForDiagnosticSessionEvaluation);
        minSlowRequestCaptureTime = (int) number(settings, "minSlowRequestCaptureTime", minSlowRequestCaptureTime);
        maxDataGatherer = (int) number(settings, "maxDataGatherer", maxDataGatherer);
        maxDataLengthPerGatherer = (int) number(settings, "maxDataLengthPerGatherer", maxDataLengthPerGatherer);
        maxDataPointsPerGatherer = (int) number(settings, "maxDataPointsPerGatherer", maxDataPointsPerGatherer);
        maxPreparedStatementGlobalCacheSize = (int) number(settings, "maxPreparedStatementGlobalCacheSize", maxPreparedStatementGlobalCacheSize);
        minARTToCaptureBTCPU = (int) number(settings, "minARTToCaptureBTCPU", minARTToCaptureBTCPU);
        httpBackendResolutionFirstNSegments = (int) number(settings, "httpBackendResolutionFirstNSegments", httpBackendResolutionFirstNSegments);
        httpBackendResolutionLastNSegments = (int) number(settings, "httpBackendResolutionLastNSegments", httpBackendResolutionLastNSegments);
        maxDiscoveredBackends = (int) number(settings, "maxDiscoveredBackends", maxDiscoveredBackends);
        maxLogMessagesPerSnapshot = (int) number(settings, "maxLogMessagesPerSnapshot", maxLogMessagesPerSnapshot);
        maxDeferredExitCallCount = (int) number(settings, "maxDeferredExitCallCount", maxDeferredExitCallCount);
        maxMetricNameLength = (int) number(settings, "maxMetricNameLength", maxMetricNameLength);
        maxHeaderLength = (int) number(settings, "maxHeaderLength", maxHeaderLength);
        deleteOrphanedCRCsAfter = number(settings, "deleteOrphanedCRCsAfter", deleteOrphanedCRCsAfter);
    }

    private static boolean flag(com.fenvetra.ee.rest.controller.request.TransactionSettings settings, String name, boolean current) {
        String value = settings.get(name);
        return value == null ? current : Boolean.parseBoolean(value.trim());
    }

    private static long number(com.fenvetra.ee.rest.controller.request.TransactionSettings settings, String name, long current) {
        String value = settings.get(name);
        if (value == null) {
            return current;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            LOG.warn("Ignoring the transaction setting " + name + ": not a number: " + value);
            return current;
        }
    }


    /**
     * A task handed off by an asynchronous transaction ended: its end-to-end latency collector counts
     * one open segment less, so that the latency is reported once none is left.
     */
    public void release(TransactionInfo trackingInfo) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.EndToEndLatencyCollector collector = trackingInfo.getExitMatch();
        if (collector != null && collector.getCount() > 0) {
            collector.recordCount(-1);
        }
    }

    /**
     * Keeps the request and its parameters on the current transaction, for its response.
     */
    public void addRequestParams(Object request,
            Map<String, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails> params) {
        TransactionContext4 context = getCurrentContext();
        if (context != null) {
            context.setExitCallData(new com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayResponseState(request, params));
        }
    }

    /**
     * Opens the thread's request context as an entry point of the type, with the rule and name
     * that matched it when one did.
     */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3 setEntryPoint(
            TransactionEntryPointType entryPointType, BusinessTransactionType transactionType,
            com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule rule, String name) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3 requestContext =
                createRequestContext(null, null, entryPointType, transactionType);
        if (rule != null) {
            requestContext.recordMatch(rule, name);
        }
        return requestContext;
    }

    /** The items of the comma-separated agent property of that name; none when it is not set. */
    public String[] getStringArrayProperty(String name) {
        String value = configData == null ? null : configData.getProperties().get(name);
        return value == null ? new String[0] : StringUtils.split(value);
    }

    private volatile boolean incomingSnapshotEnabled;
    private volatile String upstreamSnapshotGuid;

    /** The settings of snapshots across applications: this monitor keeps them. */
    public TransactionMonitor getCrossAppSettings() {
        return this;
    }

    /** Whether the calling application took a snapshot of the call that reached this one. */
    public void setIncomingSnapshotEnabled(boolean incomingSnapshotEnabled) {
        this.incomingSnapshotEnabled = incomingSnapshotEnabled;
    }

    /** The id of the calling application's snapshot that this one's snapshot continues. */
    public void setUpstreamSnapshotGuid(String upstreamSnapshotGuid) {
        this.upstreamSnapshotGuid = upstreamSnapshotGuid;
    }

    /** Links each hop of an incoming call chain that waits for its destination to this tier. */
    public void resolveCrossAppCorrelation(List<ExitPointEntry> exitPoints) {
        for (ExitPointEntry exitPoint : exitPoints) {
            if (exitPoint.isLinkPending()) {
                exitPoint.setLinkedName(TransactionMonitorAgentService.getLocalComponentName());
            }
        }
    }

    private volatile com.fenvetra.ee.rest.controller.request.TransactionSettings currentSettings;

    /** The holder of the transaction settings of the controller's answer: the hub keeps them itself. */
    public TransactionMonitor getConfiguration() {
        return getSettings();
    }

    /** The transaction settings of the controller's last answer; null before one arrives. */
    public com.fenvetra.ee.rest.controller.request.TransactionSettings getCurrentSettings() {
        return currentSettings;
    }
}
