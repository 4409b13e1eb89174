package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.util.ConfigException;

import java.util.List;
import java.util.Map;

/**
 * The handler of one entry-point type: the transaction monitor service configures and starts it, and
 * hands it the business-transaction and service-endpoint configuration of its type as it arrives.
 * The init methods take the first configuration, the update methods each later one.
 */
public interface EntryPointDelegate {

    void configure(AgentConfigData configData, IConfigManager configManager);

    void start(AgentContext agentContext, SnapshotService snapshotService);

    boolean isInitialized();

    boolean isEnabled();

    void initConfig(ConfigDataSource config) throws ConfigException;

    void updateConfig(ConfigDataSource config) throws ConfigException;

    /** Takes the transaction definitions of the agent's local XML configuration. */
    default void loadConfig(ConfigDataSource config) throws ConfigException {
        initConfig(config);
    }

    void initMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs);

    void updateMatchConfigs(List<ServiceEndpointMatchConfig> matchConfigs);

    void initIncludedDefinitions(List<ServiceEndpointDefinition> definitions);

    void updateIncludedDefinitions(List<ServiceEndpointDefinition> definitions);

    void initExcludedDefinitions(List<ServiceEndpointDefinition> definitions);

    void updateExcludedDefinitions(List<ServiceEndpointDefinition> definitions);

    /** The naming schemes of this entry-point type, by naming-scheme type. */
    Map<String, NamingScheme> getNamingSchemes();

    /** The detector of this entry-point type in this VM; null for a type that another language's agent detects. */
    default EntryPointSpec getSpec() {
        return null;
    }
}
