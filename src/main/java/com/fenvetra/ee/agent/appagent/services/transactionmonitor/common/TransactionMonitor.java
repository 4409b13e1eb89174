package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.KernelContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.CorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.TransactionMonitorEndpointSettings;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Observer;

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
    private AgentConfigData configData;
    private TransactionMonitorComponent[] exitPointHandlers;
    private BoundedMap<String, TransactionMonitorComponent> namedComponents;
    private final TransactionMonitorEndpointSettings serviceEndpointSettings = new TransactionMonitorEndpointSettings();
    private final NetworkTransactionMonitor networkMonitor = new NetworkTransactionMonitor();
    private volatile boolean disabled;
    private volatile boolean developmentMode;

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

    public boolean isCorrelationEnabled() {
        return TransactionMonitorAgentService.isCorrelationEnabled();
    }

    public int getMaxExitCalls() {
        return TransactionMonitorAgentService.getMaxExitCalls();
    }

    public long getSessionTimeout() {
        return TransactionMonitorAgentService.getSessionTimeout();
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
    }

    public boolean isDevMode() {
        return developmentMode;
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
        return configManager.getIConfigChannel();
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
     * The end-user-monitoring injection state of the request this thread serves.
     */
    public EUMContext getEumContext() {
        return EUMContext.current();
    }

    public TransactionContext2 getTransactionContext() {
        return threadContexts.get();
    }

    public TransactionContext2 getThreadContext() {
        return getTransactionContext();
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
     * Opens the running business transaction of this thread, unless one is open already.
     */
    public void prepareTransaction() {
        TransactionContext3 ctx = threadContexts.get();
        if (ctx.getTransaction() == null) {
            ctx.setTransaction(new TransactionContext4(null, ctx.getSettings()));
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

    public ExitCall getCurrentExitCall() {
        TransactionContext4 session = getSession();
        return session == null ? null : session.getCurrentExitCall();
    }

    public ExitCall getCurrentExitPoint() {
        return getCurrentExitCall();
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

    public void abandonTransaction() {
        threadContexts.get().clearTransaction();
    }

    private volatile boolean boundedCacheEnabled;
    private ExitPointReporter exitPointReporter;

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
}
