package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Reports a metric from timed samples of a forever increasing value.
 */
public interface MetricReporter extends CpuSampler {
}
