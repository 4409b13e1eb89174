/*
 * Maps a counter type's enum name to how its metric is aggregated and rolled up, so the
 * business-transaction and information-point counter enums share one set of rules. The rules are
 * tested in order and the first match wins.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * Defines the metric of a performance counter: averages and times are averaged, sizes observed, the rest counted.
 */
public final class MetricFactory {

    private MetricFactory() {
    }

    public static Metric create(String name, InfoPointPerformanceCounterType type) {
        return create(name, type.name());
    }

    public static Metric create(String name, BTPerformanceCounterType type) {
        return create(name, type.name());
    }

    private static Metric create(String name, String key) {
        // Tested first, so a name that starts with AVERAGE_ and ends with _SIZE is averaged, not
        // observed. AVERAGE_RESPONSE_TIME lands here: it is averaged over time, with individual
        // cluster rollup.
        if (key.startsWith("AVERAGE_") || key.endsWith("_TIME") || key.equals("NORMAL_ART")) {
            return new Metric(name, MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE,
                    MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        }
        // Sizes and instance counts keep the current observed value over time instead of a sum.
        if (key.endsWith("_SIZE") || key.equals("INSTANCE_COUNT") || key.equals("GROWTH_FACTOR")) {
            return new Metric(name, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT,
                    MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        }
        // Everything else, such as CALLS_PER_MIN or ERRORS_PER_MIN, is summed over time and
        // collectively across the cluster, with rate-counter hole handling.
        return new Metric(name, MetricAggregatorType.SUM, MetricTimeRollupType.SUM,
                MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.RATE_COUNTER);
    }
}
