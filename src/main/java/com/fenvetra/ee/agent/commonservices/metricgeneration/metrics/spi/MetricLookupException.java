package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A metric that could not be looked up.
 */
public class MetricLookupException extends Exception {
    public MetricLookupException(String message) {
        super(message);
    }

    public MetricLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
