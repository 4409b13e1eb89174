package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregations;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named metrics of the agent, each with the aggregator that gathers its values between two reports.
 */
public class MetricRegistry {
    private final Map<Metric, MetricAggregator> aggregators = new LinkedHashMap<Metric, MetricAggregator>();

    /**
     * Registers a metric and returns its aggregator; a metric registered again with the same
     * aggregation gets the aggregator it already has.
     */
    public synchronized MetricAggregator registerMetric(Metric metric)
            throws DuplicateMetricException, MetricDefinitionException {
        if (metric == null || metric.getName() == null || metric.getName().length() == 0
                || metric.getAggregatorType() == null) {
            throw new MetricDefinitionException("Metric without a name or an aggregation: " + metric);
        }
        MetricAggregator existing = aggregators.get(metric);
        if (existing != null) {
            if (existing.getAggregatorType() != metric.getAggregatorType()) {
                throw new DuplicateMetricException("Metric " + metric.getName() + " is already registered as "
                        + existing.getAggregatorType());
            }
            return existing;
        }
        MetricAggregator aggregator = MetricAggregations.createAggregator(metric.getAggregatorType());
        aggregators.put(metric, aggregator);
        return aggregator;
    }

    /** Registers a metric whose values the given aggregator computes, in place of any earlier one. */
    public synchronized void registerMetric(Metric metric, MetricAggregator aggregator) {
        aggregators.put(metric, aggregator);
    }

    /** Registers a metric whose values the given aggregator gathers over its time window; returns that aggregator. */
    public synchronized MetricAggregator registerWindowedMetric(Metric metric, MetricAggregator aggregator) {
        registerMetric(metric, aggregator);
        return aggregator;
    }

    /**
     * Publishes an aggregator that this registry handed out for the next collection; while its metric stays
     * registered it is reported anyway, so an aggregator the registry holds needs nothing more.
     */
    public synchronized boolean register(MetricAggregator aggregator) {
        return aggregator != null && aggregators.containsValue(aggregator);
    }

    public synchronized void unregisterMetric(Metric metric) {
        aggregators.remove(metric);
    }

    public synchronized MetricAggregator getAggregator(Metric metric) throws MetricLookupException {
        MetricAggregator aggregator = aggregators.get(metric);
        if (aggregator == null) {
            throw new MetricNotFoundException("No metric registered as " + metric);
        }
        return aggregator;
    }

    public MetricAggregator findAggregator(Metric metric) throws MetricLookupException {
        return getAggregator(metric);
    }

    /**
     * Takes the values gathered since the last collection, of each metric that has one, and starts
     * the next interval.
     */
    public synchronized Map<Metric, RawMetricValue> collect() {
        Map<Metric, RawMetricValue> values = new LinkedHashMap<Metric, RawMetricValue>();
        for (Map.Entry<Metric, MetricAggregator> e : aggregators.entrySet()) {
            MetricAggregator aggregator = e.getValue();
            if (aggregator.isValid()) {
                values.put(e.getKey(), aggregator.getRawValue());
                aggregator.reset();
            }
        }
        return values;
    }
}
