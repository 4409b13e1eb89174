package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.rest.controller.request.RestRequest2;

/**
 * The configuration-channel listener of the exit-call configuration: the agent service registers
 * it under its configuration name, and it hands what arrives to its reader.
 */
public class ExitCallConfigHandler implements ConfigChangeListener {

    private final ExitCallConfigReader reader;

    public ExitCallConfigHandler(ExitCallConfigReader reader) {
        this.reader = reader;
    }

    public void onRequestData(RestRequest2 configRequest) {
        reader.onRequestData(configRequest);
    }

    public void applyConfiguration(RestRequest2 configResponse) {
        reader.applyConfiguration(configResponse);
    }
}
