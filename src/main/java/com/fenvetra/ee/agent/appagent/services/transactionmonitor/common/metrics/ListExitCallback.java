/*
 * When a MetricAggregatorSet first needs secondary aggregators for an exit call named by its call
 * chain, registers three ExitCallMetricRecords with the AbstractMetricService: CPU used, block
 * time and wait time. It passes them to setSecondaryAggregators and leaves every other slot null.
 * The records share the exit point chain, type, call name, async flag and detail name given at
 * construction. Each one is marked enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * Gives the metrics of an exit call named by its call chain, the first time the call brings thread metrics, the
 * aggregators of those: CPU used, time blocked and time waited.
 */
public class ListExitCallback implements AggregatorListener {

    private final AbstractMetricService service;
    private final List<ExitPointEntry> exitPoints;
    private final TransactionExitPointType exitPointType;
    private final String callName;
    private final boolean async;
    private final String detailName;

    public ListExitCallback(AbstractMetricService service, List<ExitPointEntry> exitPoints,
                            TransactionExitPointType exitPointType, String callName, boolean async, String detailName) {
        this.service = service;
        this.exitPoints = exitPoints;
        this.exitPointType = exitPointType;
        this.callName = callName;
        this.async = async;
        this.detailName = detailName;
    }

    public void initialize(MetricAggregatorSet aggregatorSet) throws Exception {
        // The registration order is CPU, block, wait. An exception from any of them leaves
        // initialize before setSecondaryAggregators is called.
        aggregatorSet.setSecondaryAggregators(register(BTPerformanceCounterType.AVERAGE_CPU_USED), null,
                register(BTPerformanceCounterType.AVERAGE_BLOCK_TIME), null,
                register(BTPerformanceCounterType.AVERAGE_WAIT_TIME), null);
    }

    private MetricAggregator register(BTPerformanceCounterType counterType) throws Exception {
        // Unlike InfoExitCallback, this path keeps the exit point chain and uses the async flag as
        // given. For example, component 7, chain entries whose text is a and b, type T, call
        // orders, not async, detail db and block time give 7|a|b|T|orders|db|AVERAGE_BLOCK_TIME.
        return service.registerAggregator(new ExitCallMetricRecord(TransactionMonitorAgentService.getComponentId(),
                counterType, exitPoints, exitPointType, callName, async, detailName, true));
    }
}
