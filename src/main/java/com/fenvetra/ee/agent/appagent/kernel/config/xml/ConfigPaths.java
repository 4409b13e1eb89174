package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import java.io.File;
import java.util.Map;

/**
 * Where the configuration manager's files are: the manager is named after its configuration
 * folder, which holds the agent XML file and the other files that listeners register for.
 */
final class ConfigPaths {
    private ConfigPaths() {
    }

    static File getConfigFile(AgentConfigManager manager) {
        return new File(manager.getApplicationName(), AppAgentConfigFiles.CONFIG_FILE_NAME);
    }

    static String getApplicationName(AgentConfigManager manager) {
        return manager.getApplicationName();
    }

    static String getNodeName(AgentConfigManager manager) {
        return manager.getNodeName();
    }

    /** Notes the file's last change, so that a later change can be told from it. */
    static void initTimestamp(Map<String, Long> timestamps, String fileName) {
        timestamps.put(fileName, new File(fileName).lastModified());
    }
}
