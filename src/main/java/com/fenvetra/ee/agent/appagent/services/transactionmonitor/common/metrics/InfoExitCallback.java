/*
 * When a MetricAggregatorSet first needs secondary aggregators for an exit call named by its
 * backend, registers three ExitCallMetricRecords with the AbstractMetricService: CPU used, block
 * time and wait time. It passes them to setSecondaryAggregators with null in each other slot. All
 * three share the call's type, info and exit point name and are marked async. Registration
 * exceptions leave initialize and reach its caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Gives the metrics of an exit call named by the backend it reaches, the first time the call brings thread metrics,
 * the aggregators of those: CPU used, time blocked and time waited.
 */
public class InfoExitCallback implements AggregatorListener {

    private final AbstractMetricService service;
    private final TransactionExitPointType exitPointType;
    private final ExitCallInfo info;
    private final String exitPointName;
    private final boolean reportsError;

    public InfoExitCallback(AbstractMetricService service, TransactionExitPointType exitPointType, ExitCallInfo info,
                            String exitPointName, boolean reportsError) {
        this.service = service;
        this.exitPointType = exitPointType;
        this.info = info;
        this.exitPointName = exitPointName;
        this.reportsError = reportsError;
    }

    public void initialize(MetricAggregatorSet aggregatorSet) throws Exception {
        // The registrations run in argument order: CPU, then block, then wait. If any of them
        // throws, setSecondaryAggregators is never called.
        aggregatorSet.setSecondaryAggregators(register(BTPerformanceCounterType.AVERAGE_CPU_USED), null,
                register(BTPerformanceCounterType.AVERAGE_BLOCK_TIME), null,
                register(BTPerformanceCounterType.AVERAGE_WAIT_TIME), null);
    }

    private MetricAggregator register(BTPerformanceCounterType counterType) throws Exception {
        // The record has no exit point chain, so its path starts with the component id and then
        // the type. exitPointName becomes the detail and reportsError the enabled flag. For
        // example, component 7, display name orders, exit point name db and CPU give
        // 7|T|orders|async|db|AVERAGE_CPU_USED.
        return service.registerAggregator(new ExitCallMetricRecord(TransactionMonitorAgentService.getComponentId(),
                counterType, null, exitPointType, info, exitPointName, true, reportsError));
    }
}
