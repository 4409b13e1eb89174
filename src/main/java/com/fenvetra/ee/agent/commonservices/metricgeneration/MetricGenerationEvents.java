package com.fenvetra.ee.agent.commonservices.metricgeneration;

/**
 * The events that the metric reporter hands to its observers besides the results of its sends.
 */
public enum MetricGenerationEvents {
    /** The registered metrics were dropped and have to be registered again. */
    METRICS_RESET
}
