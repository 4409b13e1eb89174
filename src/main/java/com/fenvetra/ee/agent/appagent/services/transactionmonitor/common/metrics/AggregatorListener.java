package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * Completes a {@link MetricAggregatorSet} the first time it gets values beyond its response time, calls and errors.
 */
public interface AggregatorListener {

    void initialize(MetricAggregatorSet aggregatorSet) throws Exception;
}
