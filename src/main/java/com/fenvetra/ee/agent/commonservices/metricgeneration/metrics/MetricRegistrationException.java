package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

/**
 * The controller did not register the agent's metrics.
 */
public class MetricRegistrationException extends MetricsException {
    public MetricRegistrationException(String message) {
        super(message);
    }

    public MetricRegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
