package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AgentConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.resolver.ResolverFactory;

import java.io.File;

/**
 * Creates the agent's configuration manager over the install's configuration folder, with the
 * agent's scheduler for config polling and the resolver that finds the controller.
 */
public final class ConfigManagerFactory {
    private ConfigManagerFactory() {
    }

    public static IConfigManager create(String installDir, String runtimeDir, String logsDir, String agentProperties,
                                        AgentConfiguration configuration, ResolverFactory resolver, String extraConfig)
            throws ConfigurationException {
        String confDir = installDir + File.separator + JavaAgent.CONF_DIR_NAME;
        String runtimeConfDir = runtimeDir + File.separator + JavaAgent.CONF_DIR_NAME;
        return new AgentConfigManager(confDir, runtimeConfDir, null, null, configuration, resolver, null);
    }
}
