package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;

/**
 * The configuration-channel listener of the exit-call configuration: the agent service registers
 * it under its configuration name, and it hands what arrives to its reader.
 */
public class ExitCallConfigHandler implements ConfigChangeListener {

    private final ExitCallConfigReader reader;

    public ExitCallConfigHandler(ExitCallConfigReader reader) {
        this.reader = reader;
    }
}
