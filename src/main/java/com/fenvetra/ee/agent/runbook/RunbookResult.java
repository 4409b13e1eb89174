/*
 * Results are created only through success or failure, which fix the outcome. The outputs map
 * starts empty and is returned directly, so callers add named outputs to it.
 */
package com.fenvetra.ee.agent.runbook;

import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of a runbook: success or failure, and its named outputs.
 */
public class RunbookResult {

    private final boolean success;

    private final Map<String, String> outputs = new HashMap<String, String>();

    private RunbookResult(boolean success) {
        this.success = success;
    }

    public static RunbookResult success() {
        return new RunbookResult(true);
    }

    public static RunbookResult failure() {
        return new RunbookResult(false);
    }

    public boolean isSuccess() {
        return success;
    }

    public Map<String, String> getOutputs() {
        return outputs;
    }
}
