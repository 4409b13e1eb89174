package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

/**
 * A failure of the agent's metric reporting.
 */
public class MetricsException extends Exception {
    public MetricsException(String message) {
        super(message);
    }

    public MetricsException(String message, Throwable cause) {
        super(message, cause);
    }
}
