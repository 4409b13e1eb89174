/*
 * Value key for a diagnostic metric. Keys are equal when they have the same counter, class name
 * (null allowed) and detection delay. toMetricDefinition names the metric class|delay|counter key
 * and lets MetricFactory choose its aggregation from the counter type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;

/**
 * The key of a diagnostic metric: its counter, the class it measures and the delay after which it was detected.
 */
public class MetricKey {

    private final BTPerformanceCounterType counterType;
    private final String className;
    private final long detectionDelay;

    public MetricKey(BTPerformanceCounterType counterType, String className, long detectionDelay) {
        this.counterType = counterType;
        this.className = className;
        this.detectionDelay = detectionDelay;
    }

    public Metric toMetricDefinition() {
        // For example, class com.x.Cache, delay 300 and AVERAGE_WAIT_TIME give
        // com.x.Cache|300|AVERAGE_WAIT_TIME, an averaged metric. A null class name is written as
        // the text null.
        return MetricFactory.create(className + "|" + detectionDelay + "|" + CounterTypeKeys.toKey(counterType), counterType);
    }

    public boolean equals(Object o) {
        if (!(o instanceof MetricKey)) {
            return false;
        }
        MetricKey other = (MetricKey) o;
        return counterType == other.counterType && detectionDelay == other.detectionDelay
                && (className == null ? other.className == null : className.equals(other.className));
    }

    public int hashCode() {
        int result = counterType == null ? 0 : counterType.hashCode();
        result = 31 * result + (className == null ? 0 : className.hashCode());
        // Folds the long delay into an int the way Long.hashCode does, so keys that are equal by
        // equals also hash alike.
        return 31 * result + (int) (detectionDelay ^ (detectionDelay >>> 32));
    }

    public String toString() {
        return className + "|" + detectionDelay + "|" + counterType;
    }
}
