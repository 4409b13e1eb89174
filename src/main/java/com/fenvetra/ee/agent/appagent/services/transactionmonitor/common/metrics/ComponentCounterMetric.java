package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.protocol.MetricPath;

/**
 * A performance counter of one component (a service endpoint, by the id the controller gave it):
 * the counter's metric under the component's id.
 */
public class ComponentCounterMetric extends PerformanceCounterMetric {

    private final long componentId;

    public ComponentCounterMetric(long componentId, BTPerformanceCounterType type) {
        super(type);
        this.componentId = componentId;
    }

    @Override
    protected MetricPath createRequest() {
        MetricPath path = super.createRequest();
        path.addSegment(String.valueOf(componentId));
        return path;
    }

    public Metric toMetric() {
        return createMetric();
    }
}
