package com.fenvetra.ee.rest.controller.request;

/**
 * The part of a configuration answer that resolves this application agent's exit calls.
 */
public class AppAgentExitCallInfo {
    private final ExitCallInfo exitCallInfo;

    public AppAgentExitCallInfo(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

    public ExitCallInfo getExitCallInfo() {
        return exitCallInfo;
    }
}
