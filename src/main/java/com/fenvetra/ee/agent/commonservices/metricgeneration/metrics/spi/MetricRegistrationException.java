package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A metric that the registry could not register.
 */
public class MetricRegistrationException extends Exception {
    public MetricRegistrationException(String message) {
        super(message);
    }

    public MetricRegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
