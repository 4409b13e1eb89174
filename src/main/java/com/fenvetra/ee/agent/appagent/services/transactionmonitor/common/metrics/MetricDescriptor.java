package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Names one business-transaction metric to record: the component that reports it, the counter
 * and the exit points (or tags) that qualify it. Descriptors made by {@link #create} come from a
 * small pool and go back to it on {@link #recycle()}; whoever keeps one (a metric cache) keeps
 * a {@link #copy()}.
 */
public class MetricDescriptor {

    private static final ArrayBlockingQueue<MetricDescriptor> POOL = new ArrayBlockingQueue<MetricDescriptor>(64);

    private long componentId;
    private BTPerformanceCounterType counterType;
    private List<?> qualifiers;
    private boolean pooled;

    public MetricDescriptor(long componentId, BTPerformanceCounterType counterType, List<?> qualifiers) {
        set(componentId, counterType, qualifiers);
    }

    public static MetricDescriptor create(long componentId, BTPerformanceCounterType counterType, List<?> qualifiers) {
        MetricDescriptor descriptor = POOL.poll();
        if (descriptor == null) {
            descriptor = new MetricDescriptor(componentId, counterType, qualifiers);
        } else {
            descriptor.set(componentId, counterType, qualifiers);
        }
        descriptor.pooled = true;
        return descriptor;
    }

    private void set(long componentId, BTPerformanceCounterType counterType, List<?> qualifiers) {
        this.componentId = componentId;
        this.counterType = counterType;
        this.qualifiers = qualifiers == null ? Collections.emptyList() : qualifiers;
    }

    /**
     * Gives a descriptor made by {@link #create} back to the pool once it has been recorded.
     */
    public void recycle() {
        if (pooled) {
            pooled = false;
            set(0L, null, null);
            POOL.offer(this);
        }
    }

    public MetricDescriptor copy() {
        return new MetricDescriptor(componentId, counterType, new ArrayList<Object>(qualifiers));
    }

    public long getComponentId() {
        return componentId;
    }

    public BTPerformanceCounterType getCounterType() {
        return counterType;
    }

    public List<?> getQualifiers() {
        return qualifiers;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MetricDescriptor)) {
            return false;
        }
        MetricDescriptor other = (MetricDescriptor) o;
        return componentId == other.componentId && counterType == other.counterType && qualifiers.equals(other.qualifiers);
    }

    @Override
    public int hashCode() {
        return (int) (componentId ^ (componentId >>> 32)) * 31 * 31 + (counterType == null ? 0 : counterType.hashCode()) * 31
                + qualifiers.hashCode();
    }

    @Override
    public String toString() {
        return "MetricDescriptor{component=" + componentId + ", counter=" + counterType + ", qualifiers=" + qualifiers + "}";
    }
}
