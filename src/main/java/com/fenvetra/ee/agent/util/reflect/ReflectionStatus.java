package com.fenvetra.ee.agent.util.reflect;

/**
 * Whether a reflective data gathering succeeded, and the problem if it did not.
 */
public class ReflectionStatus {

    private boolean successful = true;
    private String message;

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
