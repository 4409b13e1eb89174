package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.io.File;
import java.io.FileFilter;

/**
 * Copies the host agent's runtime directory for the managed agents, less the host node's own state,
 * which is kept under the node's name.
 */
class RuntimeDirFilter implements FileFilter {

    private final String baseNodeName;

    RuntimeDirFilter(MultiAgentManagerService service, String baseNodeName) {
        this.baseNodeName = baseNodeName;
    }

    public boolean accept(File file) {
        return !file.getName().equals(baseNodeName);
    }
}
