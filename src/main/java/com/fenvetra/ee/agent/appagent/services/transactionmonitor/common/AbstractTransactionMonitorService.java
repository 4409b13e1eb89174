package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointSpec;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MatchPointConfigReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.AbstractExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.ConfigException;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.protocol.AgentDelegate2;
import org.w3c.dom.Element;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * The handler of one entry-point type. It reads the type's transaction definitions from the agent's XML
 * configuration (the child element named by {@link #getServiceName()}), keeps its service-endpoint rules,
 * registers the type's detector (its {@link EntryPointSpec}) when started, and tells its observers each
 * time the configuration changes. Subclasses install the type's interceptors in the hooks.
 */
public abstract class AbstractTransactionMonitorService extends Observable implements EntryPointDelegate, EntryContext {

    protected final TransactionMonitor services;
    private final ServiceEndpointConfig serviceEndpoints = new ServiceEndpointConfig();
    /** The service-endpoint resolvers that this type adds to the default one. */
    protected final Set<AbstractExitInterceptor> serviceEndpointDetectors = new LinkedHashSet<AbstractExitInterceptor>();
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile EntryPointSpec spec;
    private volatile boolean initialized;
    private volatile boolean started;

    protected AbstractTransactionMonitorService(TransactionMonitor services) {
        this.services = services;
    }

    protected AbstractTransactionMonitorService() {
        this(TransactionMonitorAgentService.getTransactionMonitor());
    }

    /** The name of the element that holds this type's definitions in the XML configuration. */
    protected abstract String getServiceName();

    /** The reader of this type's match rules in the XML configuration. */
    protected abstract AgentDelegate2 createDelegate();

    public abstract MonitorConfig getConfig();

    /** Registers the type's detector, with {@link #register(EntryPointSpec)}. */
    protected abstract void registerHooks();

    /** Installs the type's interceptors. */
    protected abstract void process(AgentContext agentContext, SnapshotService snapshotService);

    public abstract void applyMatchPoint(TransactionMatchPointConfig matchPointConfig);

    public abstract void clearMatchPoint();

    public abstract void stop();

    protected void register(EntryPointSpec spec) {
        this.spec = spec;
    }

    public EntryPointSpec getSpec() {
        return spec;
    }

    public void start(AgentContext agentContext, SnapshotService snapshotService) {
        registerHooks();
        process(agentContext, snapshotService);
        started = true;
        publishConfig();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initConfig(ConfigDataSource config) throws ConfigException {
        updateConfig(config);
        initialized = true;
    }

    public void updateConfig(ConfigDataSource config) throws ConfigException {
        Element element = XmlUtil.getChildElement((Element) config.getXmlElement(), getServiceName());
        applyConfig(new TransactionConfig2(new MatchPointConfigReader(element, createDelegate(), getConfig()).createMatchPointConfig()));
    }

    /** Takes new transaction definitions of this type. */
    public void applyConfig(TransactionConfig2 config) throws ConfigException {
        reloadConfig(config);
    }

    /** Puts the given transaction definitions in force and tells the observers. */
    public void reloadConfig(TransactionConfig2 config) throws ConfigException {
        setMatchPointConfig(config.getMatchPointConfig());
        publishConfig();
    }

    public void initMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        updateMatchConfigs(matchConfigs);
    }

    public void updateMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs) {
        serviceEndpoints.setMatchConfigs(matchConfigs);
        onMatchConfigsChanged(matchConfigs);
    }

    public void initIncludedDefinitions(List<ServiceEndpointDefinition> definitions) {
        updateIncludedDefinitions(definitions);
    }

    public void updateIncludedDefinitions(List<ServiceEndpointDefinition> definitions) {
        serviceEndpoints.setCustomMatchPoints(definitions);
        onEndpointsChanged(definitions);
    }

    public void initExcludedDefinitions(List<ServiceEndpointDefinition> definitions) {
        updateExcludedDefinitions(definitions);
    }

    public void updateExcludedDefinitions(List<ServiceEndpointDefinition> definitions) {
        serviceEndpoints.setExcludedMatchPoints(definitions);
        onEndpointsChanged(definitions);
    }

    public void onEndpointsChanged(List<ServiceEndpointDefinition> definitions) {
        publishConfig();
    }

    public void onMatchConfigsChanged(List<ServiceEndpointMatchConfig> matchConfigs) {
        publishConfig();
    }

    public TransactionMatchPointConfig getMatchPointConfig() {
        return matchPointConfig;
    }

    protected void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public ServiceEndpointConfig getServiceEndpoints() {
        return serviceEndpoints;
    }

    /** Whether business transactions of this type are detected, as the definitions in force say. */
    public boolean isDisabled() {
        TransactionMatchPointConfig config = matchPointConfig;
        return config == null || !config.isEnabled();
    }

    public boolean isEnabled() {
        return !isDisabled();
    }

    public Map<String, NamingScheme> getNamingSchemes() {
        return getConfig().getNamingSchemes();
    }

    /** Tells the observers (the type's instrumentation) that the configuration in force changed. */
    protected void publishConfig() {
        setChanged();
        notifyObservers(this);
    }
}
