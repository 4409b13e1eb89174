package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.AnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import com.fenvetra.ee.controller.api.dto.InstrumentationPoint;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.rest.RestRequestConfig;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The agent's poll of its configuration: it sends the timestamp of the node properties it has,
 * and the answer carries the newer ones, each as a {@value #NODE_PROPERTY} argument.
 */
public class RestRequest2 extends ControllerRequest {
    public static final String NODE_PROPERTIES_TIMESTAMP = "nodePropertiesTimestamp";
    public static final String NODE_PROPERTY = "nodeProperty";
    public static final String FULL_SYNC = "fullSync";
    public static final String INITIAL_REQUEST = "initialRequest";
    public static final String LAST_MODIFICATION_TIMESTAMP = "lastModificationTimestamp";
    /** A JMX metric rule of the answer, one argument each. */
    public static final String JMX_METRIC_RULE = "jmxMetricRule";
    /** An on-demand snapshot request of the answer, one argument each: businessTransactionId, name, count. */
    public static final String SNAPSHOT_REQUEST = "snapshotRequest";

    private NodeProperties nodeProperties;
    private ApplicationConfiguration applicationConfiguration;
    private DataGathererConfigs dataGathererConfigs;
    private InfoPointGathererConfigs infoPointGathererConfigs;
    private CustomExitPointDefinitons customExitPoints;

    public RestRequest2(String host, int port, String path, AgentLogger logger) {
        super(host, port, path, logger);
    }

    private RestRequest2(AgentLogger logger) {
        super(logger);
    }

    /** Reads the answer to a poll. */
    public static RestRequest2 read(ControllerRequest answer, AgentLogger logger) {
        RestRequest2 response = new RestRequest2(logger);
        response.getParameters().putAll(answer.getParameters());
        response.getArguments().addAll(answer.getArguments());
        List<JMXMetricRule> rules = new ArrayList<JMXMetricRule>();
        Map<Long, Object[]> snapshotRequests = new HashMap<Long, Object[]>();
        for (RestRequestConfig argument : answer.getArguments()) {
            if (JMX_METRIC_RULE.equals(argument.getName())) {
                rules.add(jmxMetricRule(argument.getParameters()));
            }
            if (MACHINES_IP_PORT_CONFIG.equals(argument.getName())) {
                Map<String, String> p = argument.getParameters();
                response.setMachinesIPPortConfig(new MachinesIPPortConfig(p.get("nodeName"), Long.parseLong(p.get("timestamp")),
                        Integer.parseInt(p.get("originalLength")), Integer.parseInt(p.get("compressedLength")),
                        java.util.Base64.getDecoder().decode(p.get("resolutionInfo"))));
            }
            if (APP_AGENT_EXIT_CALL_INFO.equals(argument.getName())) {
                Map<String, String> p = argument.getParameters();
                ExitCallInfo info = new ExitCallInfo(Integer.parseInt(p.get("originalLength")), Integer.parseInt(p.get("compressedLength")),
                        java.util.Base64.getDecoder().decode(p.get("resolutionInfo")));
                if (p.get("crossAppResolutionInfo") != null) {
                    info.setCrossAppResolutionInfo(Integer.parseInt(p.get("crossAppOriginalLength")),
                            Integer.parseInt(p.get("crossAppCompressedLength")), java.util.Base64.getDecoder().decode(p.get("crossAppResolutionInfo")));
                }
                response.setAppAgentExitCallInfo(new AppAgentExitCallInfo(info));
            }
            if (SNAPSHOT_REQUEST.equals(argument.getName())) {
                Map<String, String> p = argument.getParameters();
                snapshotRequests.put(Long.valueOf(p.get("businessTransactionId")), new Object[] {p.get("name"), p.get("count")});
            }
        }
        if (!snapshotRequests.isEmpty()) {
            response.setSnapshotRequests(snapshotRequests);
        }
        if (!rules.isEmpty()) {
            response.setJmxMetricRules(rules.toArray(new JMXMetricRule[rules.size()]));
        }
        return response;
    }

    /**
     * A JMX metric rule from its argument's parameters: id, lastUpdated, mbeanPattern, metricCategory, enabled
     * (true unless given), exclude, and attributes: the MBean attributes to report, comma-separated, each as
     * {@code attribute} or {@code attribute=metric name}.
     */
    private static JMXMetricRule jmxMetricRule(Map<String, String> p) {
        JMXMetricRule rule = new JMXMetricRule();
        rule.setId(Long.parseLong(p.get("id")));
        rule.setLastUpdated(p.get("lastUpdated") == null ? 0L : Long.parseLong(p.get("lastUpdated")));
        MBeanQuery query = new MBeanQuery();
        query.setMbeanPattern(p.get("mbeanPattern"));
        rule.setMbeanQuery(query);
        rule.setMetricCategory(p.get("metricCategory"));
        rule.setEnabled(!"false".equals(p.get("enabled")));
        rule.setExclude("true".equals(p.get("exclude")));
        List<JMXAttributeDefinition> definitions = new ArrayList<JMXAttributeDefinition>();
        for (String attribute : p.get("attributes") == null ? new String[0] : p.get("attributes").split(",")) {
            JMXAttributeDefinition definition = new JMXAttributeDefinition();
            definition.setMbeanAttributeName(attribute.split("=")[0].trim());
            definition.setMetricName(attribute.contains("=") ? attribute.split("=")[1].trim() : definition.getMbeanAttributeName());
            definitions.add(definition);
        }
        rule.setAttributeDefinitions(definitions.toArray(new JMXAttributeDefinition[definitions.size()]));
        return rule;
    }

    public void setFullSync(boolean fullSync) {
        setParameter(FULL_SYNC, String.valueOf(fullSync));
    }

    public boolean isFullSync() {
        return Boolean.parseBoolean(getParameter(FULL_SYNC));
    }

    public void setNodeProperties(NodeProperties properties) {
        setParameter(NODE_PROPERTIES_TIMESTAMP, String.valueOf(properties.getTimestamp()));
        if (properties.getNameValuePairs() != null) {
            for (NameValuePair pair : properties.getNameValuePairs()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put(NAME, pair.getName());
                params.put(VALUE, pair.getValue());
                addArgument(NODE_PROPERTY, params);
            }
        }
    }

    /** @return the node properties of the answer, read once, or null when it carries none */
    public NodeProperties getNodeProperties() {
        String timestamp = getParameter(NODE_PROPERTIES_TIMESTAMP);
        if (timestamp == null || nodeProperties != null) {
            return nodeProperties;
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (com.fenvetra.ee.rest.RestRequestConfig argument : getArguments()) {
            if (NODE_PROPERTY.equals(argument.getName()) && argument.getType() == RESTArgumentType.STRING) {
                pairs.add(new NameValuePair(argument.getParameters().get(NAME), argument.getParameters().get(VALUE)));
            }
        }
        nodeProperties = new NodeProperties(Long.parseLong(timestamp), pairs.toArray(new NameValuePair[0]));
        return nodeProperties;
    }

    /** Marks the first poll of the node, which asks for the whole configuration. */
    public void setInitialRequest(boolean initial) {
        setParameter(INITIAL_REQUEST, String.valueOf(initial));
    }

    public boolean isInitialRequest() {
        return Boolean.parseBoolean(getParameter(INITIAL_REQUEST));
    }

    public void setLastModificationTimestamp(long timestamp) {
        setParameter(LAST_MODIFICATION_TIMESTAMP, String.valueOf(timestamp));
    }

    /** @return the node's ids when the answer assigns them anew, else null */
    public NodeRegistration getRegistrationData() {
        return getParameter(NODE_ID) == null ? null : NodeRegistration.read(this, logger);
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return applicationConfiguration;
    }

    public void setApplicationConfiguration(ApplicationConfiguration applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
    }

    public DataGathererConfigs getDataGathererConfigs() {
        return dataGathererConfigs;
    }

    public void setDataGathererConfigs(DataGathererConfigs dataGathererConfigs) {
        this.dataGathererConfigs = dataGathererConfigs;
    }

    public static final String INFO_POINT = "infoPoint";

    /**
     * @return the information points of the answer, read once, or null: one {@value #INFO_POINT} argument each, with
     *         id, name, className and methodName
     */
    public InfoPointGathererConfigs getInfoPointGathererConfigs() {
        if (infoPointGathererConfigs == null) {
            List<InfoPointGathererConfig> configs = new ArrayList<InfoPointGathererConfig>();
            for (RestRequestConfig argument : getArguments()) {
                if (INFO_POINT.equals(argument.getName())) {
                    InfoPointGathererConfig config = new InfoPointGathererConfig();
                    config.setId(Long.parseLong(argument.getParameters().get("id")));
                    config.setName(argument.getParameters().get("name"));
                    config.setMethodDefinition(pojoMethod(argument.getParameters()));
                    configs.add(config);
                }
            }
            if (!configs.isEmpty()) {
                infoPointGathererConfigs = new InfoPointGathererConfigs(getTimestamp("infoPoint"), configs);
            }
        }
        return infoPointGathererConfigs;
    }

    public void setInfoPointGathererConfigs(InfoPointGathererConfigs infoPointGathererConfigs) {
        this.infoPointGathererConfigs = infoPointGathererConfigs;
    }

    public static final String CUSTOM_EXIT_POINT = "customExitPoint";

    /**
     * @return the custom exit points of the answer, read once, or null: one {@value #CUSTOM_EXIT_POINT} argument each,
     *         with id, name, type (the backend type), className and methodName
     */
    public CustomExitPointDefinitons getCustomExitPointDefinitions() {
        if (customExitPoints == null) {
            List<CustomExitPointDefinition> definitions = new ArrayList<CustomExitPointDefinition>();
            for (RestRequestConfig argument : getArguments()) {
                if (CUSTOM_EXIT_POINT.equals(argument.getName())) {
                    definitions.add(customExitPoint(argument.getParameters()));
                }
            }
            if (!definitions.isEmpty()) {
                customExitPoints = new CustomExitPointDefinitons(getTimestamp("customExitPoint"), definitions, null);
            }
        }
        return customExitPoints;
    }

    /** The method of a class that an argument names (className, methodName). */
    private static POJOMethodDefinition pojoMethod(Map<String, String> p) {
        POJOMethodDefinition method = new POJOMethodDefinition();
        method.setMatchType(POJOMatchType.MATCHES_CLASS);
        method.setClassName(p.get("className"));
        method.setMethodName(p.get("methodName"));
        return method;
    }

    private static CustomExitPointDefinition customExitPoint(Map<String, String> p) {
        InstrumentationPoint point = new InstrumentationPoint();
        point.setMethodDefinition(pojoMethod(p));
        CustomExitPointDefinition definition = new CustomExitPointDefinition();
        definition.setId(Long.parseLong(p.get("id")));
        definition.setName(p.get("name"));
        definition.setType(p.get("type"));
        definition.setInstrumentationPoint(point);
        return definition;
    }

    public CustomExitPointDefinitons getCustomExitPoints() {
        return getCustomExitPointDefinitions();
    }

    public void setCustomExitPointDefinitions(CustomExitPointDefinitons customExitPoints) {
        this.customExitPoints = customExitPoints;
    }

    /** Sets the timestamp of a part of the configuration that the agent has; -1 asks for all of it. */
    private void setTimestamp(String part, long timestamp) {
        setParameter(part + "Timestamp", String.valueOf(timestamp));
    }

    /** @return the timestamp of a part of the configuration in the answer, or -1 when it carries none */
    private long getTimestamp(String part) {
        String value = getParameter(part + "Timestamp");
        return value == null ? -1 : Long.parseLong(value);
    }

    public void setDocTimestamp(long timestamp) {
        setTimestamp("doc", timestamp);
    }

    public void setBtConfigsTimestamp(long timestamp) {
        setTimestamp("btConfigs", timestamp);
    }

    public void setSecondBtConfigsTimestamp(long timestamp) {
        setTimestamp("secondBtConfigs", timestamp);
    }

    public void setDataGathererTimestamp(long timestamp) {
        setTimestamp("dataGatherer", timestamp);
    }

    public void setInfoPointTimestamp(long timestamp) {
        setTimestamp("infoPoint", timestamp);
    }

    public void setCustomExitPointTimestamp(long timestamp) {
        setTimestamp("customExitPoint", timestamp);
    }

    public void setConfigObjectsTimestamp(long timestamp) {
        setTimestamp("configObjects", timestamp);
    }

    public void setServiceEndpointTimestamp(long timestamp) {
        setTimestamp("serviceEndpoint", timestamp);
    }

    public void setCollectionTimestamp(long timestamp) {
        setTimestamp("collection", timestamp);
    }

    public void setLatestConfigTimestamp(long timestamp) {
        setTimestamp("latestConfig", timestamp);
    }

    public void setSecondLatestConfigTimestamp(long timestamp) {
        setTimestamp("secondLatestConfig", timestamp);
    }

    public void setLogAnalyticsTimestamp(long timestamp) {
        setTimestamp("logAnalytics", timestamp);
    }

    public void setHotspotConfigTimestamp(long timestamp) {
        setTimestamp("hotspotConfig", timestamp);
    }

    public void setJmxConfigTimestamp(long timestamp) {
        setTimestamp("jmxConfig", timestamp);
    }

    public long getConfigChangeTimestamp() {
        return getTimestamp("configChange");
    }

    public long getLatestConfigChangeTimestamp() {
        return getTimestamp("latestConfigChange");
    }

    public long getSecondLatestConfigChangeTimestamp() {
        return getTimestamp("secondLatestConfigChange");
    }

    public long getAnalyticsConfigTimestamp() {
        return getTimestamp("analyticsConfig");
    }

    public long getSupportedBusinessTransactionsTimestamp() {
        return getTimestamp("supportedBusinessTransactions");
    }

    public long getServiceEndpointTimestamp() {
        return getTimestamp("serviceEndpoint");
    }

    public long getHotspotConfigTimestamp() {
        return getTimestamp("hotspotConfig");
    }

    public boolean isResetAll() {
        return isFullSync();
    }

    public boolean isFullRefresh() {
        return isFullSync();
    }

    public boolean hasTimestamp() {
        return isInitialRequest();
    }

    public void setLastModified(long timestamp) {
        setLastModificationTimestamp(timestamp);
    }

    public static final String JMX_SERVER_NAME = "jmxServerName";
    /* The sub-answers of the JMX, snapshot and business-transaction parts of the configuration. */
    private Map<String, Set<String>> excludedEntities;
    private JMXMetricRule[] jmxMetricRuleDeltas;
    private JMXMetricRule[] jmxMetricRules;
    private BTConfigurations btConfigurations;
    private BTConfigurations secondBtConfigurations;
    private Map<Long, Object> erroredBTs;
    private Map<Long, Object[]> snapshotRequests;

    /** Names the MBean servers whose JMX rules the agent asks for, one {@value #JMX_SERVER_NAME} argument each. */
    public void setJmxServerNames(String[] serverNames) {
        for (String serverName : serverNames) {
            Map<String, String> params = new HashMap<String, String>();
            params.put(NAME, serverName);
            addArgument(JMX_SERVER_NAME, params);
        }
    }

    /** @return the time the controller's JMX metadata last changed, or -1 when the answer carries none */
    public long getJmxMetadataLastUpdated() {
        return getTimestamp("jmxMetadata");
    }

    /** @return the names of the excluded entities of the answer by entity type name, or null */
    public Map<String, Set<String>> getExcludedEntities() {
        return excludedEntities;
    }

    public void setExcludedEntities(Map<String, Set<String>> excludedEntities) {
        this.excludedEntities = excludedEntities;
    }

    public JMXMetricRule[] getJmxMetricRuleDeltas() {
        return jmxMetricRuleDeltas;
    }

    public void setJmxMetricRuleDeltas(JMXMetricRule[] jmxMetricRuleDeltas) {
        this.jmxMetricRuleDeltas = jmxMetricRuleDeltas;
    }

    public JMXMetricRule[] getJmxMetricRules() {
        return jmxMetricRules;
    }

    public void setJmxMetricRules(JMXMetricRule[] jmxMetricRules) {
        this.jmxMetricRules = jmxMetricRules;
    }

    public BTConfigurations getBtConfigurations() {
        return btConfigurations;
    }

    public BTConfigurations getBTConfigurations() {
        return getBtConfigurations();
    }

    public void setBtConfigurations(BTConfigurations btConfigurations) {
        this.btConfigurations = btConfigurations;
    }

    public BTConfigurations getSecondBtConfigurations() {
        return secondBtConfigurations;
    }

    public void setSecondBtConfigurations(BTConfigurations secondBtConfigurations) {
        this.secondBtConfigurations = secondBtConfigurations;
    }

    /** @return the business transactions that the controller could not register, by id, or null */
    public Map<Long, Object> getErroredBTs() {
        return erroredBTs;
    }

    public void setErroredBTs(Map<Long, Object> erroredBTs) {
        this.erroredBTs = erroredBTs;
    }

    /** @return the snapshots the controller asks for, by business transaction id, or null */
    public Map<Long, Object[]> getSnapshotRequests() {
        return snapshotRequests;
    }

    public void setSnapshotRequests(Map<Long, Object[]> snapshotRequests) {
        this.snapshotRequests = snapshotRequests;
    }

    public static final String CONFIG_XML = "configXml";
    public static final String HOTSPOT_CONFIG_XML = "hotspotConfigXml";
    public static final String CONFIG_CONTENT_INDICATOR = "configContentIndicator";
    /* The sub-answers of the transaction monitor's part of the configuration. */
    private AsyncTransactionConfigs asyncTransactionConfigs;
    private LatestConfigChangeInfo configChangeInfo;
    private LatestConfigChangeInfo latestConfigChangeInfo;
    private LatestConfigChangeInfo secondLatestConfigChangeInfo;
    private AnalyticsConfig analyticsConfig;
    private Set<Object> cacheConfigs;
    private Collection<Long> supportedBusinessTransactions;
    private Map<String, Set<Long>> deletedEntityIds;
    private ServiceEndpointDefinition[] serviceEndpointDefinitions;
    private ServiceEndpointMatchConfig[] serviceEndpointMatchConfigs;
    private RegistrySettings registrySettings;
    private AgentSettingsConfig agentSettings;
    private TransactionSettings transactionSettings;

    /** @return the transaction monitor's XML configuration of the answer, or null when it carries none */
    public String getConfigXml() {
        return getParameter(CONFIG_XML);
    }

    /** @return the hotspot settings XML of the answer, or null when it carries none */
    public String getHotspotConfigXml() {
        return getParameter(HOTSPOT_CONFIG_XML);
    }

    /** @return the controller's indicator of the configuration content, 0 when it holds none; -1 when absent */
    public int getConfigContentIndicator() {
        String value = getParameter(CONFIG_CONTENT_INDICATOR);
        return value == null ? -1 : Integer.parseInt(value);
    }

    /** @return the error detection settings of the application configuration, or null */
    public ErrorConfiguration getErrorConfiguration() {
        return applicationConfiguration == null ? null : applicationConfiguration.getErrorConfig();
    }

    public AsyncTransactionConfigs getAsyncTransactionConfigs() {
        return asyncTransactionConfigs;
    }

    public void setAsyncTransactionConfigs(AsyncTransactionConfigs asyncTransactionConfigs) {
        this.asyncTransactionConfigs = asyncTransactionConfigs;
    }

    public LatestConfigChangeInfo getConfigChangeInfo() {
        return configChangeInfo;
    }

    public void setConfigChangeInfo(LatestConfigChangeInfo configChangeInfo) {
        this.configChangeInfo = configChangeInfo;
    }

    public LatestConfigChangeInfo getLatestConfigChangeInfo() {
        return latestConfigChangeInfo;
    }

    public void setLatestConfigChangeInfo(LatestConfigChangeInfo latestConfigChangeInfo) {
        this.latestConfigChangeInfo = latestConfigChangeInfo;
    }

    public LatestConfigChangeInfo getSecondLatestConfigChangeInfo() {
        return secondLatestConfigChangeInfo;
    }

    public void setSecondLatestConfigChangeInfo(LatestConfigChangeInfo secondLatestConfigChangeInfo) {
        this.secondLatestConfigChangeInfo = secondLatestConfigChangeInfo;
    }

    public AnalyticsConfig getAnalyticsConfig() {
        return analyticsConfig;
    }

    public void setAnalyticsConfig(AnalyticsConfig analyticsConfig) {
        this.analyticsConfig = analyticsConfig;
    }

    public Set<Object> getCacheConfigs() {
        return cacheConfigs;
    }

    public void setCacheConfigs(Set<Object> cacheConfigs) {
        this.cacheConfigs = cacheConfigs;
    }

    /** @return the ids of the business transactions that the controller supports on this node, or null */
    public Collection<Long> getSupportedBusinessTransactions() {
        return supportedBusinessTransactions;
    }

    public void setSupportedBusinessTransactions(Collection<Long> supportedBusinessTransactions) {
        this.supportedBusinessTransactions = supportedBusinessTransactions;
    }

    /** @return the ids of the entities deleted on the controller, by entity type key, or null */
    public Map<String, Set<Long>> getDeletedEntityIds() {
        return deletedEntityIds;
    }

    public void setDeletedEntityIds(Map<String, Set<Long>> deletedEntityIds) {
        this.deletedEntityIds = deletedEntityIds;
    }

    public ServiceEndpointDefinition[] getServiceEndpointDefinitions() {
        return serviceEndpointDefinitions;
    }

    public void setServiceEndpointDefinitions(ServiceEndpointDefinition[] serviceEndpointDefinitions) {
        this.serviceEndpointDefinitions = serviceEndpointDefinitions;
    }

    public ServiceEndpointMatchConfig[] getServiceEndpointMatchConfigs() {
        return serviceEndpointMatchConfigs;
    }

    public void setServiceEndpointMatchConfigs(ServiceEndpointMatchConfig[] serviceEndpointMatchConfigs) {
        this.serviceEndpointMatchConfigs = serviceEndpointMatchConfigs;
    }

    public static final String TRANSACTION_LIMIT = "transactionLimit";
    public static final String BT_LOCKDOWN = "btLockdown";

    /** @return the registry settings of the answer ({@value #TRANSACTION_LIMIT}, {@value #BT_LOCKDOWN}), read once, or null */
    public RegistrySettings getRegistrySettings() {
        if (registrySettings == null && getParameter(TRANSACTION_LIMIT) != null) {
            registrySettings = new RegistrySettings(Integer.parseInt(getParameter(TRANSACTION_LIMIT)), Boolean.parseBoolean(getParameter(BT_LOCKDOWN)));
        }
        return registrySettings;
    }

    public void setRegistrySettings(RegistrySettings registrySettings) {
        this.registrySettings = registrySettings;
    }

    public AgentSettingsConfig getAgentSettings() {
        return agentSettings;
    }

    public void setAgentSettings(AgentSettingsConfig agentSettings) {
        this.agentSettings = agentSettings;
    }

    public TransactionSettings getTransactionSettings() {
        return transactionSettings;
    }

    public void setTransactionSettings(TransactionSettings transactionSettings) {
        this.transactionSettings = transactionSettings;
    }

    /**
     * The answer's backend resolutions, each an argument whose parameters give the controller's compressed,
     * serialized resolutions in base64 (resolutionInfo) with their original and compressed lengths: the machines'
     * (with nodeName and timestamp) and this agent's (with the cross-application ones as crossApp*).
     */
    public static final String MACHINES_IP_PORT_CONFIG = "machinesIPPortConfig";
    public static final String APP_AGENT_EXIT_CALL_INFO = "appAgentExitCallInfo";

    private AppAgentExitCallInfo appAgentExitCallInfo;
    private MachinesIPPortConfig machinesIPPortConfig;

    /** The controller's resolutions of this node's unresolved backend calls, or null. */
    public AppAgentExitCallInfo getAppAgentExitCallInfo() {
        return appAgentExitCallInfo;
    }

    public void setAppAgentExitCallInfo(AppAgentExitCallInfo appAgentExitCallInfo) {
        this.appAgentExitCallInfo = appAgentExitCallInfo;
    }

    /** The controller's resolutions of backends to the components on the machines it knows, or null. */
    public MachinesIPPortConfig getMachinesIPPortConfig() {
        return machinesIPPortConfig;
    }

    public void setMachinesIPPortConfig(MachinesIPPortConfig machinesIPPortConfig) {
        this.machinesIPPortConfig = machinesIPPortConfig;
    }

    /** Sets the timestamp of the machines' resolutions that the agent has; -1 asks for all of them. */
    public void setTimestamp(long timestamp) {
        setTimestamp(MACHINES_IP_PORT_CONFIG, timestamp);
    }
}
