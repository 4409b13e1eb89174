/*
 * Declares the kernel's metric store. Services register a metric with its aggregator and rollup
 * types, then record values by name, either fully specified or through the shortcuts for averages,
 * sums and observations. The nested observer registry tells listeners when they must register
 * again. The reporting holder keeps a start/stop flag next to the aggregator of the metric stream.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

import java.util.Observable;
import java.util.Observer;

/**
 * The kernel's store of metrics: services register their metrics and record values here, and
 * observers are told when they have to register their metrics again.
 */
public interface AgentContext {

    MetricAggregator registerMetric(String name, MetricAggregatorType aggregatorType,
                                    MetricTimeRollupType timeRollupType, MetricClusterRollupType clusterRollupType,
                                    MetricHoleHandlingType holeHandlingType)
            throws MetricRegistrationException, DuplicateMetricException, MetricDefinitionException;

    void recordMetric(String name, long value, MetricAggregatorType aggregatorType,
                      MetricTimeRollupType timeRollupType, MetricClusterRollupType clusterRollupType);

    /**
     * Aggregator and time rollup both average. Cluster rollup is individual, unlike the collective
     * rollup of recordSum.
     */
    default void recordAverage(String name, long value) {
        recordMetric(name, value, MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE,
                MetricClusterRollupType.INDIVIDUAL);
    }

    /**
     * Sums within a period and across time, with collective cluster rollup.
     */
    default void recordSum(String name, long value) {
        recordMetric(name, value, MetricAggregatorType.SUM, MetricTimeRollupType.SUM,
                MetricClusterRollupType.COLLECTIVE);
    }

    /**
     * Pairs the observation aggregator with the CURRENT time rollup, and uses individual cluster
     * rollup.
     */
    default void recordObserved(String name, long value) {
        recordMetric(name, value, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT,
                MetricClusterRollupType.INDIVIDUAL);
    }

    MetricRegistry getMetricRegistry();

    /**
     * This and getMetricService both return getMetricRegistry's result, so an implementation needs
     * to supply only that one method.
     */
    default MetricRegistry getMetricsConfig() {
        return getMetricRegistry();
    }

    default MetricRegistry getMetricService() {
        return getMetricRegistry();
    }

    ObserverRegistry getConfigChangeRegistry();

    MetricReporting getConfigData();

    /** Tells the observers to register their metrics again. */
    void restoreAll();

    /** Drops the values gathered since the last report. */
    void refreshAll();

    /**
     * The observers of the metric store.
     */
    class ObserverRegistry extends Observable {

        public void register(Observer observer) {
            addObserver(observer);
        }

        @Override
        public void notifyObservers(Object event) {
            // Observable notifies only after setChanged and clears the flag afterwards. Without
            // this call every notification would be skipped silently; with it, each call reaches
            // all registered observers.
            setChanged();
            super.notifyObservers(event);
        }
    }

    /**
     * Whether the agent records metrics: values recorded while stopped are dropped. Its handler
     * aggregates the values of the metric stream.
     */
    class MetricReporting {
        private final MetricAggregator handler;
        /**
         * Starts true, so values are accepted until stop is called. It is volatile so that a stop
         * made on one thread is seen by the recording threads.
         */
        private volatile boolean started = true;

        public MetricReporting(MetricAggregator handler) {
            this.handler = handler;
        }

        public void start() {
            started = true;
        }

        public void stop() {
            started = false;
        }

        public boolean isStarted() {
            return started;
        }

        public MetricAggregator getHandler() {
            return handler;
        }
    }
}
