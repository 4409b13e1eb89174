package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.io.File;
import java.io.FileFilter;

/**
 * Copies the agent install directory for the managed agents, less the logs of the host agent and
 * the managed agents' runtime directory.
 */
class InstallDirFilter implements FileFilter {

    static final String LOGS = "logs";

    private final MultiAgentManagerService service;

    InstallDirFilter(MultiAgentManagerService service) {
        this.service = service;
    }

    public boolean accept(File file) {
        return !(file.isDirectory() && LOGS.equals(file.getName())) && !file.equals(service.multiAgentRuntimeDir);
    }
}
