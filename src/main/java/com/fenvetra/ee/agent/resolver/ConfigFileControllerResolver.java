package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.agent.appagent.kernel.AgentState;

import java.io.File;

/**
 * Resolves the names from the first of the given controller configuration files (in the settings file's form,
 * {@link ResolverFactory}) that names the controller; the application, tier and node are its naming options.
 */
public class ConfigFileControllerResolver implements ControllerResolver {
    private final AgentState agentState;
    private final String[] configFiles;
    private volatile NodeResolver resolution;

    public ConfigFileControllerResolver(AgentState agentState, String... configFiles) {
        this.agentState = agentState;
        this.configFiles = configFiles;
    }

    public void run() {
        for (String configFile : configFiles) {
            ResolverFactory.FileCheck check = new ResolverFactory.FileCheck(new File(configFile));
            try {
                check.probe();
            } catch (Exception e) {
                agentState.error(configFile + ": " + e);
                continue;
            }
            if (check.hasOptions()) {
                AgentOptions options = check.getOptions();
                String tier = options.getOption("tier");
                resolution = new NodeResolver(options.getOption("application"), tier, options.getOption("node"), tier == null);
                return;
            }
        }
    }

    public boolean isResolved() {
        return resolution != null;
    }

    public NodeResolver getResolution() {
        return resolution;
    }
}
