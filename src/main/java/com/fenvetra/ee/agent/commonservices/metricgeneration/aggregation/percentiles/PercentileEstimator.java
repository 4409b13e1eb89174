/*
 * Base of the percentile estimators: keeps the requested percentiles and a logger, plus a sample
 * count and value bounds that this class never writes. Subclasses take values through addSample
 * and answer estimate for a fraction.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * Estimates percentiles of a stream of values without keeping the values.
 */
public abstract class PercentileEstimator {
    protected final double[] percentiles;
    protected final AgentLogger logger;
    protected int sampleCount;
    protected long minValue;
    protected long maxValue;

    protected PercentileEstimator(double[] percentiles, AgentLogger logger) {
        this.percentiles = percentiles;
        this.logger = logger;
    }

    protected abstract void addSample(long value);

    protected abstract long estimate(double fraction);

    protected abstract void initialize(double[] percentiles);
}
