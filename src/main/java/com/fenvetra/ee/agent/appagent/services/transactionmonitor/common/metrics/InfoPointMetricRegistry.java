/*
 * Keeps information-point metric definitions and probes in concurrent maps, and registers the
 * standard per-information-point metrics in the shared MetricRegistry. The get methods build a
 * Metric from a CounterMetricKey made of a counter type and the parent definition id. The create
 * methods register that metric; if registration fails, they log a warning and return a default
 * aggregator instead of throwing. registerAggregator is the only path that lets registration
 * exceptions reach the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointProbe;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregations;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The metrics of the information points in the metric registry: per information point its calls per minute (first),
 * average response time (second) and errors per minute (fourth), and the metrics its definitions add. A reset makes
 * each registered probe build its aggregators again.
 */
public class InfoPointMetricRegistry {

    private static final Logger logger = Logger.getLogger(InfoPointMetricRegistry.class.getName());

    private final MetricRegistry metricRegistry;
    /**
     * Keyed by parent definition id, a bar and the metric id, so the same metric id under two
     * parents keeps two entries. A repeated key replaces the earlier definition.
     */
    private final Map<String, InfoPointMetricDefinition> definitions = new ConcurrentHashMap<String, InfoPointMetricDefinition>();
    /**
     * Keyed by probe id: a second probe with the same id replaces the first, and only probes held
     * here are cleared by reset.
     */
    private final Map<String, InfoPointProbe> probes = new ConcurrentHashMap<String, InfoPointProbe>();

    public InfoPointMetricRegistry(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    public void reset() {
        // Iteration over a ConcurrentHashMap view is weakly consistent, so a probe added while
        // reset runs may or may not be cleared.
        for (InfoPointProbe probe : probes.values()) {
            probe.setAggregationSet(null);
        }
    }

    public void addDefinition(InfoPointMetricDefinition definition, String parentDefinitionId) {
        definitions.put(parentDefinitionId + "|" + definition.getMetricId(), definition);
    }

    public void addProbe(InfoPointProbe probe) {
        probes.put(probe.getId(), probe);
    }

    public Metric getFirstMetric(String parentDefinitionId) {
        return new CounterMetricKey(InfoPointPerformanceCounterType.CALLS_PER_MIN, parentDefinitionId).getMetric();
    }

    public Metric getSecondMetric(String parentDefinitionId) {
        return new CounterMetricKey(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, parentDefinitionId).getMetric();
    }

    public Metric getFourthMetric(String parentDefinitionId) {
        return new CounterMetricKey(InfoPointPerformanceCounterType.ERRORS_PER_MIN, parentDefinitionId).getMetric();
    }

    public MetricAggregator createFirstAggregator(String parentDefinitionId) {
        return register(getFirstMetric(parentDefinitionId));
    }

    public MetricAggregator createSecondAggregator(String parentDefinitionId) {
        return register(getSecondMetric(parentDefinitionId));
    }

    public MetricAggregator createFourthAggregator(String parentDefinitionId) {
        return register(getFourthMetric(parentDefinitionId));
    }

    /**
     * Declares the registry's exceptions, such as DuplicateMetricException, and passes them to the
     * caller rather than falling back.
     */
    public MetricAggregator registerAggregator(CounterMetricKey key) throws DuplicateMetricException, MetricDefinitionException {
        return metricRegistry.registerMetric(key.getMetric());
    }

    private MetricAggregator register(Metric metric) {
        try {
            return metricRegistry.registerMetric(metric);
        } catch (Exception e) {
            logger.warn("Cannot register the information point metric " + metric, e);
            return MetricAggregations.createDefaultAggregator();
        }
    }
}
