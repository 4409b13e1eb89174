/*
 * Turns an exit point and one counter into a metric definition. The path holds the exit point
 * type, then the exit point name when the agent registry tracks that type and name by name, then
 * the counter key. MetricFactory picks the aggregation from the counter type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentRegistry;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * A counter of an exit point: per exit point name where the agent keeps that exit point by name, else per type.
 */
public class BaseTransactionMetric {

    private final TransactionExitPointType exitPointType;
    private final String exitPointName;
    private final BTPerformanceCounterType counterType;

    public BaseTransactionMetric(TransactionExitPointType exitPointType, String exitPointName,
                                 BTPerformanceCounterType counterType) {
        this.exitPointType = exitPointType;
        this.exitPointName = exitPointName;
        this.counterType = counterType;
    }

    public Metric toMetric() {
        // The registry is asked on every call, so one object can give a path with or without the
        // name. For example, type T, name orders and AVERAGE_CPU_USED give
        // ExitPoint|T|orders|AVERAGE_CPU_USED when tracked by name, else
        // ExitPoint|T|AVERAGE_CPU_USED.
        String name = "ExitPoint|" + exitPointType
                + (AgentRegistry.getInstance().tracksByName(exitPointType, exitPointName) ? "|" + exitPointName : "");
        return MetricFactory.create(name + "|" + CounterTypeKeys.toKey(counterType), counterType);
    }
}
