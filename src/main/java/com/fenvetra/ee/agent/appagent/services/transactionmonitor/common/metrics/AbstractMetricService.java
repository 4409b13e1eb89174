/*
 * Gives one business transaction its metrics, each a MetricAggregator registered lazily in the
 * MetricRegistry and cached so that later calls reuse it. Fixed counters are named "BT|<id>|<key>"
 * and kept in one map, which is emptied whenever the id changes or reset() runs. Exit-call metrics
 * are grouped into MetricAggregatorSets keyed by a string built from the call's names and flags,
 * and a subclass builds each set on first use. Registration failures of fixed counters are logged
 * and replaced by a default aggregator, while exit-call paths let registry exceptions reach the
 * caller. The SLA, thresholds and stall configuration are only held here for other code to read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregations;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The metrics of one business transaction: its calls, response times, errors, slow, very slow and stalled requests,
 * thread times and end-to-end latency, each an aggregator of the metric registry named by the transaction's id; with
 * the SLA, request thresholds and stall configuration that the controller sets for the transaction.
 */
public abstract class AbstractMetricService {

    private static final Logger logger = Logger.getLogger(AbstractMetricService.class.getName());

    protected final MetricRegistry metricRegistry;
    protected final long batchLength;
    /**
     * Fixed counters by key, either an enum name or a literal such as "SLOW_CALLS"; their
     * registered names embed id, so this map is emptied when id changes.
     */
    private final Map<String, MetricAggregator> aggregators = new ConcurrentHashMap<String, MetricAggregator>();
    /**
     * Aggregators found through lookup(), keyed by copies of their descriptors.
     */
    private final Map<MetricDescriptor, MetricAggregator> described = new ConcurrentHashMap<MetricDescriptor, MetricAggregator>();
    /**
     * Exit-call counters by record, so that rebuildRecord can find an aggregator and move it to a
     * new name.
     */
    private final Map<MetricRecord, MetricAggregator> records = new ConcurrentHashMap<MetricRecord, MetricAggregator>();
    /**
     * Exit-call metric sets by composite key; getMetricSet and getInfoMetricSet both use this map
     * but build their keys differently.
     */
    private final ConcurrentHashMap<String, MetricAggregatorSet> metricSets = new ConcurrentHashMap<String, MetricAggregatorSet>();
    private final AtomicLong hotspotSnapshotId = new AtomicLong();
    /**
     * Part of every fixed counter's name; 0 until setId is called.
     */
    private volatile long id;
    private volatile SLA sla;
    private volatile BTRequestThresholds requestThresholds;
    private volatile StallConfiguration stallConfig;
    private volatile List<ExitPointEntry> identities;
    private volatile boolean initialized;
    private volatile long lastUpdateTime;
    /**
     * Made on first use by getPercentileAggregator; it is volatile so that the double-checked
     * creation publishes a fully built object.
     */
    private volatile PercentileAggregator percentileAggregator;

    protected AbstractMetricService(MetricRegistry metricRegistry) {
        this(metricRegistry, 0L);
    }

    /**
     * batchLength is stored for subclasses; the one-argument constructor passes 0.
     */
    protected AbstractMetricService(MetricRegistry metricRegistry, long batchLength) {
        this.metricRegistry = metricRegistry;
        this.batchLength = batchLength;
    }

    private final MetricSettings metricSettings = new MetricSettings();

    public MetricSettings getMetricSettings() {
        return metricSettings;
    }

    public void setId(long id) {
        // Only an actual change clears the cache, because cached counters were registered as
        // "BT|<old id>|..." and would keep reporting there. Setting 17 and then 17 again keeps
        // them; 17 and then 18 drops them, and the next get registers "BT|18|CALLS_PER_MIN".
        if (this.id != id) {
            this.id = id;
            aggregators.clear();
        }
    }

    public long getId() {
        return id;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }

    public SLA getSla() {
        return sla;
    }

    public void setRequestThresholds(BTRequestThresholds requestThresholds) {
        this.requestThresholds = requestThresholds;
    }

    public BTRequestThresholds getRequestThresholds() {
        return requestThresholds;
    }

    public void setStallConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }

    public StallConfiguration getStallConfig() {
        return stallConfig;
    }

    public boolean isStallDetectionEnabled() {
        // A null stall configuration means stall detection is off, and any non-null one turns it
        // on.
        return stallConfig != null;
    }

    public void setIdentities(List<ExitPointEntry> identities) {
        this.identities = identities;
    }

    /** Registers the transaction's metrics, so that they report from now on. */
    public void initialize() {
        initialize(identities);
    }

    public void initialize(List<ExitPointEntry> identities) {
        this.identities = identities;
        // The three getters register calls, response time and errors right away, so these exist
        // before the first request; all other counters still register on first use.
        getCallCount();
        getResponseTime();
        getErrorCount();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Forgets the aggregators; they register again when next used. */
    public void reset() {
        // Clears the fixed counters, the lookup() results and the exit-call sets; records keeps
        // its entries.
        aggregators.clear();
        described.clear();
        metricSets.clear();
        initialized = false;
    }

    public MetricAggregator getCallCount() {
        return get(BTPerformanceCounterType.CALLS_PER_MIN);
    }

    public MetricAggregator getCounter() {
        // Alias of getCallCount(); both return the same cached aggregator.
        return getCallCount();
    }

    public MetricAggregator getResponseTime() {
        return get(BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);
    }

    public MetricAggregator getResponseTimeMetric() {
        return getResponseTime();
    }

    public MetricAggregator getNormalResponseTime() {
        return get(BTPerformanceCounterType.NORMAL_ART);
    }

    public MetricAggregator getErrorCount() {
        return get(BTPerformanceCounterType.ERRORS_PER_MIN);
    }

    public MetricAggregator getStallCount() {
        return get(BTPerformanceCounterType.NUMBER_OF_STALLS);
    }

    public MetricAggregator getSlowCount() {
        // Counters without an enum type are registered under a literal key; SUM makes them add up
        // over time, unlike the AVERAGE ones below.
        return get("SLOW_CALLS", MetricAggregatorType.SUM);
    }

    public MetricAggregator getVerySlowCount() {
        return get("VERY_SLOW_CALLS", MetricAggregatorType.SUM);
    }

    public MetricAggregator getCpuTimeAggregator() {
        return get(BTPerformanceCounterType.AVERAGE_CPU_USED);
    }

    public MetricAggregator getUserTimeAggregator() {
        return get("USER_TIME", MetricAggregatorType.AVERAGE);
    }

    public MetricAggregator getBlockedTimeAggregator() {
        return get(BTPerformanceCounterType.AVERAGE_BLOCK_TIME);
    }

    public MetricAggregator getBlockedCountAggregator() {
        return get("BLOCKED_COUNT", MetricAggregatorType.AVERAGE);
    }

    public MetricAggregator getWaitedTimeAggregator() {
        return get(BTPerformanceCounterType.AVERAGE_WAIT_TIME);
    }

    public MetricAggregator getWaitedCountAggregator() {
        return get("WAITED_COUNT", MetricAggregatorType.AVERAGE);
    }

    public MetricAggregator getAverageLatencyAggregator() {
        return get(BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY);
    }

    public MetricAggregator getEndToEndCountAggregator() {
        return get(BTPerformanceCounterType.NUM_END_TO_END_COUNT);
    }

    /** @return the estimator of the 95th percentile of the transaction's response times, made the first time */
    public PercentileAggregator getPercentileAggregator() {
        // Double-checked locking: the outer check avoids locking once the estimator exists, and
        // the check inside the lock stops two threads from both creating one. The estimator tracks
        // only the 0.95 quantile.
        if (percentileAggregator == null) {
            synchronized (this) {
                if (percentileAggregator == null) {
                    percentileAggregator = new PercentileAggregator(new double[] {0.95});
                }
            }
        }
        return percentileAggregator;
    }

    public MetricAggregator getHotspotCount() {
        return get(BTPerformanceCounterType.HOTSPOT_CALLCOUNT);
    }

    public AtomicLong getHotspotSnapshotId() {
        return hotspotSnapshotId;
    }

    /** @return the aggregator of the response sizes of the transaction as named by its callers' exit points */
    public MetricAggregator getResponseSizeAggregator(List<ExitPointEntry> entries) {
        // The key includes the number of entries: null or empty gives "RESPONSE_SIZE" and two
        // entries give "RESPONSE_SIZE|2", so chains of different length get separate counters.
        return get("RESPONSE_SIZE" + (entries == null || entries.isEmpty() ? "" : "|" + entries.size()),
                MetricAggregatorType.AVERAGE);
    }

    /** @return an aggregator for the described metric, registered in the metric registry */
    public MetricAggregator createAggregator(MetricDescriptor descriptor) {
        // Not cached: each call registers again, and a failure yields the default aggregator
        // through register.
        return register(toMetric(descriptor));
    }

    /**
     * @return the aggregator of the described metric, registered the first time; kept under a copy of the descriptor,
     *         which its caller recycles
     */
    public MetricAggregator lookup(MetricDescriptor descriptor) throws DuplicateMetricException, MetricDefinitionException {
        // Unlike the fixed counters, a registry failure here throws to the caller and nothing is
        // stored.
        MetricAggregator aggregator = described.get(descriptor);
        if (aggregator == null) {
            aggregator = metricRegistry.registerMetric(toMetric(descriptor));
            // A copy is stored because the caller reuses and changes the descriptor after the
            // call; storing it as given would change the key while it sits in the map.
            described.put(descriptor.copy(), aggregator);
        }
        return aggregator;
    }

    private static Metric toMetric(MetricDescriptor descriptor) {
        // For example, component id 42, counter type X and qualifiers "a" give "42|X|a", and null
        // qualifiers give "42|X".
        String name = descriptor.getComponentId() + "|" + descriptor.getCounterType()
                + (descriptor.getQualifiers() == null ? "" : "|" + descriptor.getQualifiers());
        return MetricFactory.create(name, descriptor.getCounterType());
    }

    /** @return the aggregator of an exit-call counter, registered in the metric registry */
    public MetricAggregator registerAggregator(MetricRecord record) throws MetricDefinitionException, DuplicateMetricException {
        MetricAggregator aggregator = metricRegistry.registerMetric(record.toMetric());
        // Maps the record to its aggregator for a later rebuildRecord; registering the same record
        // again replaces this entry.
        records.put(record, aggregator);
        return aggregator;
    }

    /**
     * Moves the values of a counter to the counter that replaces it, once its exit call is known by another name (its
     * backend): the replacement's metric takes over the old one's aggregator.
     */
    public void rebuildRecord(MetricRecord oldRecord, ExitCallInfo info, String newName, MetricRecord newRecord, boolean id) {
        // The old record leaves the map first, so it is gone even when newRecord is null; a
        // missing old record or a null new one ends the call without touching the registry.
        MetricAggregator aggregator = records.remove(oldRecord);
        if (aggregator == null || newRecord == null) {
            return;
        }
        // Unregistering and then registering the new metric with the same aggregator carries the
        // accumulated values over to the new name.
        metricRegistry.unregisterMetric(oldRecord.toMetric());
        metricRegistry.registerMetric(newRecord.toMetric(), aggregator);
        records.put(newRecord, aggregator);
    }

    /** @return the metrics of an exit call named by its call chain, created the first time */
    public MetricAggregatorSet getMetricSet(String callName, TransactionExitPointType exitPointType,
                                            List<ExitPointEntry> exitPoints, String detailName, boolean sync,
                                            boolean async) throws MetricDefinitionException, DuplicateMetricException {
        // Every argument goes into the key, so the same call with a different exit-point chain,
        // detail name or sync/async flag gets its own set; the list appears through its toString.
        String key = exitPoints + "|" + exitPointType + "|" + callName + "|" + detailName + "|" + sync + "|" + async;
        MetricAggregatorSet metrics = metricSets.get(key);
        if (metrics == null) {
            metrics = createMetricSet(callName, async, exitPointType, detailName, exitPoints);
            // Two threads may both build a set for a new key; putIfAbsent keeps the first one,
            // both threads return it, and the other set is discarded.
            MetricAggregatorSet existing = metricSets.putIfAbsent(key, metrics);
            metrics = existing != null ? existing : metrics;
        }
        return metrics;
    }

    /** @return the metrics of an exit call named by the backend it resolved to (identifier), else by its target type */
    public MetricAggregatorSet getStatsManager(String targetType, TransactionExitPointType exitPointType,
                                               List<ExitPointEntry> exitPoints, String detailName, boolean async,
                                               String identifier) throws MetricDefinitionException, DuplicateMetricException {
        // For example, identifier "db1" names the set "db1", and a null identifier falls back to
        // targetType; sync is always false on this path.
        return getMetricSet(identifier != null ? identifier : targetType, exitPointType, exitPoints, detailName, false, async);
    }

    /** @return the metrics of an exit call named by the backend it reaches, created the first time */
    public MetricAggregatorSet getInfoMetricSet(ExitCallInfo info, TransactionExitPointType exitPointType,
                                                TransactionContext context, String exitPointName, boolean received,
                                                boolean reportsError) throws MetricDefinitionException, DuplicateMetricException {
        // Keyed by the ExitCallInfo's string form; different received or reportsError values give
        // separate sets even for the same backend.
        String key = info + "|" + exitPointType + "|" + exitPointName + "|" + received + "|" + reportsError;
        MetricAggregatorSet metrics = metricSets.get(key);
        if (metrics == null) {
            metrics = createInfoMetricSet(context, info, exitPointType, exitPointName, reportsError);
            MetricAggregatorSet existing = metricSets.putIfAbsent(key, metrics);
            metrics = existing != null ? existing : metrics;
        }
        return metrics;
    }

    /**
     * Records one exit call of a transaction to the backend it named: it counts the call, and its
     * time and error when the time is collected.
     */
    public void recordExitCall(TransactionContext4 transaction, String backend, TransactionExitPointType exitPointType,
                               String exitPointName, List<ExitPointEntry> exitPoints, boolean collectTime, int elapsed,
                               boolean error, boolean async, ExitCall exitCall, boolean reportMetric)
            throws MetricDefinitionException, DuplicateMetricException {
        // The backend name becomes the call name and exitPointName the detail name.
        record(getMetricSet(backend, exitPointType, exitPoints, exitPointName, false, async), collectTime, elapsed, error, async);
    }

    /** Records one exit call to a backend known only by its identity, not yet resolved to a name. */
    public void recordExitCall(TransactionContext4 transaction, ExitCallInfo info, TransactionExitPointType exitPointType,
                               String exitPointName, List<ExitPointEntry> exitPoints, boolean collectTime, int elapsed,
                               boolean error, boolean async, ExitCall exitCall, boolean reportMetric)
            throws MetricDefinitionException, DuplicateMetricException {
        // Both flags are passed as false here, so all unresolved calls with the same info, type
        // and name share one set whatever their async flag.
        record(getInfoMetricSet(info, exitPointType, transaction.getTransactionContext(), exitPointName, false, false),
                collectTime, elapsed, error, async);
    }

    /** Records one call of a custom exit point: its metrics are named by the custom exit point. */
    public void recordCustomExitCall(TransactionContext4 transaction, String backend, TransactionExitPointType exitPointType,
                                     List<ExitPointEntry> exitPoints, String customName, boolean collectTime, int elapsed,
                                     boolean error, boolean async, ExitCall exitCall, boolean reportMetric)
            throws MetricDefinitionException, DuplicateMetricException {
        record(getMetricSet(backend, exitPointType, exitPoints, customName, false, async), collectTime, elapsed, error, async);
    }

    public void recordCustomExitCall(TransactionContext4 transaction, ExitCallInfo info, TransactionExitPointType exitPointType,
                                     List<ExitPointEntry> exitPoints, String customName, boolean collectTime, int elapsed,
                                     boolean error, boolean async, ExitCall exitCall, boolean reportMetric)
            throws MetricDefinitionException, DuplicateMetricException {
        // As in the other ExitCallInfo overload, customName takes the exit-point name's place in
        // the key.
        record(getInfoMetricSet(info, exitPointType, transaction.getTransactionContext(), customName, false, false),
                collectTime, elapsed, error, async);
    }

    private static void record(MetricAggregatorSet metrics, boolean collectTime, int elapsed, boolean error, boolean async) {
        // Each call adds a count of 1 and an error value of 1 or 0; async is passed negated, and
        // the last two values are 0.
        metrics.record(collectTime, elapsed, 1, error ? 1 : 0, !async, 0, 0);
    }

    /**
     * Subclasses build the set; this runs only on a cache miss, and it may run twice for one key
     * when threads race.
     */
    protected abstract MetricAggregatorSet createMetricSet(String callName, boolean async,
            TransactionExitPointType exitPointType, String detailName, List<ExitPointEntry> exitPoints)
            throws MetricDefinitionException, DuplicateMetricException;

    protected abstract MetricAggregatorSet createInfoMetricSet(TransactionContext context, ExitCallInfo info,
            TransactionExitPointType exitPointType, String exitPointName, boolean reportsError)
            throws MetricDefinitionException, DuplicateMetricException;

    /** @return whether any metric of the transaction has values in this interval */
    public Map<String, MetricAggregator> getMetricData() {
        // Returns null rather than an empty map while no fixed counter exists, for example right
        // after reset or an id change.
        return aggregators.isEmpty() ? null : aggregators;
    }

    private MetricAggregator get(BTPerformanceCounterType type) {
        // Enum counters use the enum name as the map key and as the last part of the metric name,
        // so id 17 gives "BT|17|AVERAGE_RESPONSE_TIME".
        MetricAggregator aggregator = aggregators.get(type.name());
        if (aggregator == null) {
            aggregator = register(MetricFactory.create(metricName(type.name()), type));
            aggregators.put(type.name(), aggregator);
        }
        return aggregator;
    }

    private MetricAggregator get(String key, MetricAggregatorType aggregatorType) {
        MetricAggregator aggregator = aggregators.get(key);
        if (aggregator == null) {
            // SUM counters also roll up over time by sum and all others by average; cluster rollup
            // and hole handling are the same for every counter.
            aggregator = register(new Metric(metricName(key), aggregatorType,
                    aggregatorType == MetricAggregatorType.SUM ? MetricTimeRollupType.SUM : MetricTimeRollupType.AVERAGE,
                    MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.REGULAR_COUNTER));
            aggregators.put(key, aggregator);
        }
        return aggregator;
    }

    private String metricName(String key) {
        return "BT|" + id + "|" + key;
    }

    private MetricAggregator register(Metric metric) {
        try {
            // Any exception is logged and replaced by a default aggregator, so the getters never
            // return null; the callers then cache that replacement until reset or an id change.
            return metricRegistry.registerMetric(metric);
        } catch (Exception e) {
            logger.warn("Cannot register the metric " + metric + " of business transaction " + id, e);
            return MetricAggregations.createDefaultAggregator();
        }
    }
}
