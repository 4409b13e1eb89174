package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.rest.controller.request.RestRequest2;

/**
 * Takes in the exit-call configuration that the controller sends for this agent.
 */
public interface ExitCallConfigReader {

    /** Adds what the reader asks of the controller to a configuration request. */
    void onRequestData(RestRequest2 configRequest);

    /** Takes in the exit-call part of the controller's answer. */
    void applyConfiguration(RestRequest2 configResponse);
}
