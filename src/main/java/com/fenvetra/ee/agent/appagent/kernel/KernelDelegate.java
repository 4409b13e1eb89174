package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.KernelEvent;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ZipArchiver;
import java.io.File;
import java.io.FileFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.TransactionErrorService;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TypedRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AbstractMetricService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallMetricService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager3;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotScheduler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.BasicCallStackTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackState;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.FullCallStackTracker;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * What differs between the kinds of application the agent runs in (Java EE, plain Java): the
 * instrumentation engine, the default business-transaction and entry-point types, and the threads
 * of a transaction. It also switches the agent's services on and off when the agent is enabled or
 * disabled, and tells the agent's version.
 */
public abstract class KernelDelegate implements Flusher {
    public abstract BciEngineService createBciEngine(String appServerVersion, String vmVersion);

    public abstract BusinessTransactionType getBusinessTransactionType();

    public abstract TransactionEntryPointType getEntryPointType();

    public abstract Thread createThread(TransactionContext4 context);

    public abstract String getAgentName();

    public BusinessTransactionType getDefaultBusinessTransactionType() {
        return getBusinessTransactionType();
    }

    public TransactionEntryPointType getDefaultEntryPointType() {
        return getEntryPointType();
    }

    public Thread getThreadFor(TransactionContext4 context) {
        return createThread(context);
    }

    /** @return the counter of the requests of one type, as this kind of agent keeps them */
    public TypedRequestCounter createRequestCounter(RequestCounter.Type type) {
        return new TypedRequestCounter(type);
    }

    /**
     * @return the call-stack tracker that the snapshot service starts with: the full one when call
     *         stacks are recorded in full, else the basic one (each switches to the other)
     */
    public CallStackState createCallStack(Scheduler scheduler, SnapshotScheduler snapshotScheduler,
                                          CommonServices commonServices, boolean fullCallStacks) {
        return fullCallStacks ? new FullCallStackTracker(scheduler, snapshotScheduler, commonServices)
                : new BasicCallStackTracker(scheduler, snapshotScheduler, commonServices);
    }

    /**
     * Hands the snapshot service's engine to this kind of agent, once it is created. The Java agent
     * reaches it through its snapshot service; a kind of agent that keeps it elsewhere overrides this.
     */
    public void handleSnapshot(SnapshotManager3 snapshotManager) {
    }

    /** A transaction's snapshot ended: its call-stack tracking ends with it, and the snapshot is submitted. */
    public void addEntry(CallStackState callStackState, TransactionContext4 transactionContext) {
        callStackState.onEnd(transactionContext);
        if (transactionContext.getSnapshotRequest() != null) {
            transactionContext.getSnapshotRequest().submit();
        }
    }

    /**
     * Adds what this kind of agent reports beyond the dispatcher's fields to a snapshot's segment;
     * the Java agent's segment is complete as the dispatcher fills it.
     */
    public void applyToSegment(RequestSegmentData segment, SnapshotRequest snapshotRequest) {
    }

    /** The metrics of a business transaction of this kind of agent, kept in the registry. */
    public AbstractMetricService createMetric(MetricRegistry metricRegistry) {
        return new ExitCallMetricService(metricRegistry);
    }

    /** The metrics of a business transaction, sent in batches of that length. */
    public AbstractMetricService createTimedMetric(MetricRegistry metricRegistry, long batchLength) {
        return new ExitCallMetricService(metricRegistry, batchLength);
    }

    /** The metrics of a new business transaction of the named agent, in the kernel's metric registry. */
    public AbstractMetricService createMetricContext(String agentName) {
        LifeCycleManager lifeCycleManager = getLifeCycleManager();
        return createMetric(lifeCycleManager == null || lifeCycleManager.getMetricService() == null ? null
                : lifeCycleManager.getMetricService().getMetricRegistry());
    }

    /** The metrics of the business transaction of that id. */
    public AbstractMetricService createMetricContext(String agentName, long btId) {
        AbstractMetricService metrics = createMetricContext(agentName);
        metrics.setId(btId);
        return metrics;
    }

    /**
     * Called once new business transactions have their ids. The Java agent registers their metrics
     * with its next report; a kind of agent that must be told at once overrides this.
     */
    public void refresh() {
    }

    /** Told by the exit-call manager once new exit calls are registered: the same as {@link #refresh()}. */
    public void flush() {
        refresh();
    }

    /** @return the agent's version, from the agent jar's manifest */
    public String getVersion() {
        String version = KernelDelegate.class.getPackage().getImplementationVersion();
        return version == null ? "unknown" : version;
    }

    /** Selects the demarcation of transactions: segments when on, the classic demarcator when off. */
    public void setTransactionMonitoring(boolean monitoringEnabled) {
        TransactionMonitorAgentService.newInstrumentationEnabled = monitoringEnabled;
    }

    /**
     * Fills the entry-point handlers (by entry-point type), exit-point handlers (by exit-point type) and
     * named handlers of the transaction monitor; each kind of agent adds the handlers of its technologies.
     */
    public void applyTransactionDefinitions(EntryPointDelegate[] entryPointDelegates,
                                            TransactionMonitorComponent[] exitPointDelegates,
                                            BoundedMap<String, TransactionMonitorComponent> exitPointDelegatesForTypes,
                                            TransactionMonitor services) {
    }

    /** Applies the application's configuration from the controller: its error detection settings. */
    public void applyConfiguration(ApplicationConfiguration appConfig, TransactionMonitorAgentService service,
                                   Logger logger) {
        applyErrorConfiguration(appConfig.getErrorConfig(), logger);
    }

    /** Hands the controller's error detection settings to the transaction monitor's error service. */
    public void applyErrorConfiguration(ErrorConfiguration errorConfig, Logger logger) {
        TransactionErrorService errorService = TransactionMonitor.getInstance().getErrorService();
        if (errorService != null) {
            errorService.applyConfiguration(errorConfig);
        } else {
            logger.debug("No error service to configure");
        }
    }

    /** Switches the hot-switchable services on again, once the agent is enabled. */
    public void startServices(Object state, Logger logger) {
        LifeCycleManager lifeCycleManager = getLifeCycleManager();
        if (lifeCycleManager != null) {
            logger.info("Enabling the agent's services");
            lifeCycleManager.enableServices();
        }
    }

    /** Switches the hot-switchable services off, while the agent is disabled. */
    public void stopServices() {
        LifeCycleManager lifeCycleManager = getLifeCycleManager();
        if (lifeCycleManager != null) {
            lifeCycleManager.disableServices();
        }
    }

    /** Takes the agent's registration: whether it is active and its node's identity. */
    public void applyAgentSettings(AgentSettings agentSettings) {
    }

    /** Told the ids that the controller gave this agent and its application. */
    public void notifyConfigHandler(long agentId, long applicationId, String agentVersion) {
    }

    /** Hands on an event of the kernel to the agents that this kind of agent serves. */
    public void forwardKernelEvent(KernelEvent event, Logger logger) {
    }

    public void onStartup() {
    }

    public void onShutdown() {
    }

    public void reloadConfig() {
    }

    /** Sends what this kind of agent holds for the controller: the same as {@link #flush()}. */
    public void flushData() {
        flush();
    }

    /** Switches the instrumentation engine on once the agent is enabled. */
    public void enableBciEngine(BciEngineService bciEngine, boolean instrumenting) {
        bciEngine.hotEnable();
    }

    /** Whether this kind of agent monitors transactions itself. */
    public boolean isEnabled() {
        return true;
    }

    /** Adds this kind of agent's own files to the agent's diagnostic archive; the Java agent has none. */
    public void uploadSnapshotFiles(File[] optionalFiles, ZipArchiver zipArchiver, File snapshotsDir, FileFilter filter) {
    }

    public String getAgentType() {
        return getAgentTypeValue().name();
    }

    public AgentType getAgentTypeValue() {
        return AgentKernel.getInstance().getAgentType();
    }

    /** The exit-point type of the calls that this kind of agent reports without one; none for the Java agent. */
    public TransactionExitPointType getExitPointType() {
        return null;
    }

    /** The host of the program that hosts this agent, when another program does. */
    public String getProxyHost() {
        return null;
    }

    private static LifeCycleManager getLifeCycleManager() {
        return JavaAgent.getInstance().getAgentKernel() == null ? null
                : JavaAgent.getInstance().getAgentKernel().getLifeCycleManager();
    }
}
