package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A metric registered again under a name taken by a metric of another kind.
 */
public class DuplicateMetricException extends Exception {
    public DuplicateMetricException(String message) {
        super(message);
    }

    public DuplicateMetricException(String message, Throwable cause) {
        super(message, cause);
    }
}
