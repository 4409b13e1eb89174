package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A metric defined in a way that the registry cannot hold.
 */
public class MetricDefinitionException extends Exception {
    public MetricDefinitionException(String message) {
        super(message);
    }

    public MetricDefinitionException(String message, Throwable cause) {
        super(message, cause);
    }
}
