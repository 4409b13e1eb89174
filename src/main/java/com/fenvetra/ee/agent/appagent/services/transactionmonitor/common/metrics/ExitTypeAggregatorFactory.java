package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Gives the metrics of an exit point type, the first time its calls bring thread metrics, the aggregators of those:
 * CPU used, time blocked and time waited (the counts and user time have no counter of their own).
 */
public class ExitTypeAggregatorFactory implements AggregatorListener {

    private final ExitPointMetricCollector owner;
    private final ExitPointMetricCollector collector;
    private final TransactionExitPointType exitPointType;

    public ExitTypeAggregatorFactory(ExitPointMetricCollector owner, ExitPointMetricCollector collector,
                                     TransactionExitPointType exitPointType) {
        this.owner = owner;
        this.collector = collector;
        this.exitPointType = exitPointType;
    }

    public void initialize(MetricAggregatorSet aggregatorSet) throws Exception {
        aggregatorSet.setSecondaryAggregators(
                ExitPointMetricCollector.aggregatorOf(collector,
                        new BaseTransactionMetric(exitPointType, null, BTPerformanceCounterType.AVERAGE_CPU_USED)),
                null,
                ExitPointMetricCollector.aggregatorOf(collector,
                        new BaseTransactionMetric(exitPointType, null, BTPerformanceCounterType.AVERAGE_BLOCK_TIME)),
                null,
                ExitPointMetricCollector.aggregatorOf(collector,
                        new BaseTransactionMetric(exitPointType, null, BTPerformanceCounterType.AVERAGE_WAIT_TIME)),
                null);
    }
}
