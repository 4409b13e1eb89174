package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * A registered metric to which values are reported.
 */
public interface MetricGauge {

    void report(long value);

    void record(long value);
}
