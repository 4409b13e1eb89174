package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.PsquarePercentileEstimator;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Estimates the percentiles (fractions 0..1) of a business transaction's response times, without keeping the
 * times.
 */
public class PercentileAggregator extends PsquarePercentileEstimator {

    public PercentileAggregator(double[] percentiles) {
        super(percentiles, new Log4jAdapter(Logger.getLogger(PercentileAggregator.class.getName())));
    }

    public void add(long value) {
        addSample(value);
    }
}
