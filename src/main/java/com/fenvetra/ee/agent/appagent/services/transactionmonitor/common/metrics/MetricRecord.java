/*
 * Names a component's exit-call counter by a bar-separated path: component id, each exit point of
 * the chain, exit point type, name and an async marker. That path drives the metric name,
 * equality, hash and text. Subclasses extend it by overriding getPath, which keeps toMetric,
 * equals, hashCode and toString in step.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * A counter of a component's calls to an exit point, named by the exit points of the call chain, the exit point type
 * and a name; registered in the metric registry as the metric {@link #toMetric()} defines.
 */
public class MetricRecord {

    protected final long componentId;
    protected final BTPerformanceCounterType counterType;
    protected final List<ExitPointEntry> exitPoints;
    protected final TransactionExitPointType exitPointType;
    protected final String name;
    protected final boolean async;

    public MetricRecord(long componentId, BTPerformanceCounterType counterType, List<ExitPointEntry> exitPoints,
                        TransactionExitPointType exitPointType, String name, boolean async) {
        this.componentId = componentId;
        this.counterType = counterType;
        this.exitPoints = exitPoints;
        this.exitPointType = exitPointType;
        this.name = name;
        this.async = async;
    }

    public long getComponentId() {
        return componentId;
    }

    public BTPerformanceCounterType getCounterType() {
        return counterType;
    }

    public List<ExitPointEntry> getExitPoints() {
        return exitPoints;
    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public String getName() {
        return name;
    }

    /**
     * Rebuilt on every call; a null or empty exit point list adds no segments.
     */
    protected String getPath() {
        StringBuilder path = new StringBuilder().append(componentId);
        if (exitPoints != null) {
            for (ExitPointEntry exitPoint : exitPoints) {
                // Each entry is written by its toString.
                path.append('|').append(exitPoint);
            }
        }
        // For example, component 7, chain [a], type T, name orders and async give
        // 7|a|T|orders|async. A null type or name is written as null.
        return path.append('|').append(exitPointType).append('|').append(name).append(async ? "|async" : "").toString();
    }

    public Metric toMetric() {
        // The counter key goes last, after any segment a subclass adds to getPath.
        return MetricFactory.create(getPath() + "|" + CounterTypeKeys.toKey(counterType), counterType);
    }

    public boolean equals(Object o) {
        // Records of different classes are never equal, even with the same path, because their
        // classes are compared.
        return o instanceof MetricRecord && o.getClass() == getClass() && ((MetricRecord) o).counterType == counterType
                && ((MetricRecord) o).getPath().equals(getPath());
    }

    public int hashCode() {
        // Uses the same two inputs as equals, path and counter, so equal records hash alike; each
        // call rebuilds the path.
        return 31 * getPath().hashCode() + (counterType == null ? 0 : counterType.hashCode());
    }

    public String toString() {
        return getPath() + "|" + counterType;
    }
}
