package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * No metric is registered under the name looked up.
 */
public class MetricNotFoundException extends MetricLookupException {
    public MetricNotFoundException(String message) {
        super(message);
    }

    public MetricNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
