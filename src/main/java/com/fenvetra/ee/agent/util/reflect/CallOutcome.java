package com.fenvetra.ee.agent.util.reflect;

/**
 * The outcome of an opportunistic reflective call: success, or the failure that stopped it.
 */
public class CallOutcome {

    private boolean success;
    private Throwable failure;

    public boolean isSuccess() {
        return success;
    }

    public Throwable getFailure() {
        return failure;
    }

    void succeeded() {
        success = true;
        failure = null;
    }

    void failed(Throwable t) {
        success = false;
        failure = t;
    }

    /** The failure's message, or null after a success. */
    public String getMessage() {
        return failure == null ? null : String.valueOf(failure.getMessage());
    }

    public String toString() {
        return success ? "success" : "failure: " + failure;
    }
}
