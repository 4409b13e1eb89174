/*
 * Keeps the kernel's metrics in a MetricRegistry, with recording gated on a reporting state.
 * Registering a metric builds a definition and returns the registry's aggregator. Recording
 * registers the metric and records into it, but only once reporting has started. Resetting
 * notifies the change observers, and refreshing asks the registry to collect.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationEvents;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregations;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The kernel's metric store over a {@link MetricRegistry}, beside the agent's configuration and
 * event service.
 */
public class ConfigContext implements AgentContext {
    private static final Logger logger = Logger.getLogger(ConfigContext.class);

    private final IConfigManager configManager;
    private final CommonServices eventService;
    private final ObserverRegistry observers = new ObserverRegistry();
    /**
     * Reporting is built around a SUM aggregator, and its started flag is the gate that
     * recordMetric checks before doing anything.
     */
    private final MetricReporting reporting =
            new MetricReporting(MetricAggregations.createAggregator(MetricAggregatorType.SUM));
    private final MetricRegistry registry = new MetricRegistry();

    public ConfigContext(IConfigManager configManager, CommonServices eventService) {
        this.configManager = configManager;
        this.eventService = eventService;
    }

    @Override
    public MetricAggregator registerMetric(String name, MetricAggregatorType aggregatorType,
                                           MetricTimeRollupType timeRollupType,
                                           MetricClusterRollupType clusterRollupType,
                                           MetricHoleHandlingType holeHandlingType)
            throws MetricRegistrationException, DuplicateMetricException, MetricDefinitionException {
        // A fresh Metric definition is built from the five arguments on every call, and the
        // registry decides which aggregator comes back for that name.
        return registry.registerMetric(
                new Metric(name, aggregatorType, timeRollupType, clusterRollupType, holeHandlingType));
    }

    @Override
    public void recordMetric(String name, long value, MetricAggregatorType aggregatorType,
                             MetricTimeRollupType timeRollupType, MetricClusterRollupType clusterRollupType) {
        // Values recorded before reporting has started are dropped, not buffered, so early
        // readings never reach the registry.
        if (!reporting.isStarted()) {
            return;
        }
        try {
            // Each recorded value goes through registration first, with hole handling fixed to
            // REGULAR_COUNTER, so callers of recordMetric cannot choose another kind.
            registerMetric(name, aggregatorType, timeRollupType, clusterRollupType,
                    MetricHoleHandlingType.REGULAR_COUNTER).record(value);
        } catch (MetricRegistrationException e) {
            // A failure of any of the three kinds is only logged at warn level under the metric
            // name. The value is lost and the caller is never told.
            logger.warn(name, e);
        } catch (DuplicateMetricException e) {
            logger.warn(name, e);
        } catch (MetricDefinitionException e) {
            logger.warn(name, e);
        }
    }

    @Override
    public MetricRegistry getMetricRegistry() {
        return registry;
    }

    @Override
    public ObserverRegistry getConfigChangeRegistry() {
        return observers;
    }

    @Override
    public MetricReporting getConfigData() {
        return reporting;
    }

    @Override
    public void restoreAll() {
        // Only the observers are told of the reset here; nothing in this method clears the
        // registry itself.
        observers.notifyObservers(MetricGenerationEvents.METRICS_RESET);
    }

    @Override
    public void refreshAll() {
        // Collection is delegated entirely to the registry, so what a refresh gathers is decided
        // there.
        registry.collect();
    }
}
