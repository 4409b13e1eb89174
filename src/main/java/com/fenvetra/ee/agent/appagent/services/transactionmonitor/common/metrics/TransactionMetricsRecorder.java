/*
 * Records info-point measurements into metric aggregators that each probe holds, serving as a
 * TransactionMonitor2. On first use a probe gets a MetricAggregationSet built from an
 * InfoPointMetricRegistry, which wraps the agent's metric registry. The set's fixed aggregators
 * take call counts, response times and error counts, and named aggregators are registered on
 * demand for each description. registerDefinition and registerProbe pass through to the wrapper
 * registry, reset clears it along with the call counter, and isWarmedUp turns true once
 * incrementCallCount has run more than five times since construction or reset.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPointProbe;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.MetricAggregationSet;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricLookupException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMetricsRecorder implements TransactionMonitor2 {
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * Wrapper around the agent's registry; it creates every aggregator and looks up every metric
     * used here.
     */
    private final InfoPointMetricRegistry registry;
    private final AgentContext agentContext;
    /**
     * Warm-up counter, changed only by incrementCallCount and reset. It is a different value from
     * the callCount parameter of recordMetrics.
     */
    private int callCount;

    private static final int threshold = 5;

    public TransactionMetricsRecorder(AgentContext agentContext) {
        this.agentContext = agentContext;
        this.registry = new InfoPointMetricRegistry(agentContext.getMetricRegistry());
        this.callCount = 0;
    }

    public void reset() {
        this.registry.reset();
        this.callCount = 0;
    }
    /**
     * Intentionally empty; refreshing has no effect on this recorder.
     */
    public void refresh() {
    }

    /**
     * Passed as the call count, so each single measurement counts as one call.
     */
    private static final int oneIndex = 1;

    public void recordMetrics( long value, boolean is_error, String parentDefinitionId, InfoPointProbe probe) {
        // The error flag becomes an error count. For example, value 120 with is_error true records
        // response 120, calls 1 and errors 1.
        recordMetrics(value, oneIndex, is_error?1:0, parentDefinitionId, probe);
    }

    /**
     * Returns the identity hash of the aggregator that the agent's registry holds for m, for trace
     * output only. If the lookup fails, agg stays null and the result is 0, the identity hash of
     * null.
     */
    private int registryHash(Metric m, MetricRegistry registry) {
        MetricAggregator agg = null;
        try {
            agg = registry.findAggregator(m);
        } catch (MetricLookupException e) {
            logger.trace(strings[6]+m.getName()+strings[5]);
        }

        return System.identityHashCode(agg);
    }


    /**
     * The callCount parameter shadows the field, so this adds the given count to the aggregator
     * and leaves the warm-up counter alone.
     */
    public void recordMetrics(long avg_resp, long callCount, long errorCount, String parentDefinitionId, InfoPointProbe probe) {
        MetricAggregationSet aggregatorSet = probe.getAggregationSet();
        if (aggregatorSet == null) {
            if (logger.isTraceEnabled()){
                logger.trace(strings[17]+parentDefinitionId);
            }
            // The new set is attached to the probe, so later calls for the same probe reuse it.
            aggregatorSet =  createAggregationSet(parentDefinitionId, probe);
        }

        // The first slot takes calls, the second response time and the fourth errors. The third
        // slot is created as null in createAggregationSet and is never touched here.
        aggregatorSet.firstAggregator.aggregate(callCount);
        aggregatorSet.secondAggregator.aggregate(avg_resp);
        aggregatorSet.fourthAggregator.aggregate(errorCount);

        // Traces two lines: first the identity hashes of the probe's aggregators, then those the
        // agent's registry holds for the same definition, so a reader can see whether they are the
        // same objects.
        if (logger.isTraceEnabled()) {
            int h1 = System.identityHashCode(aggregatorSet.firstAggregator);
            int h2 = System.identityHashCode(aggregatorSet.secondAggregator);
            int h3 = System.identityHashCode(aggregatorSet.fourthAggregator);
            StringBuilder sb = new StringBuilder();
            sb.append(strings[14]+parentDefinitionId);
            sb.append(strings[12]);
            sb.append(strings[15]).append(h1).append(strings[16]);
            sb.append(strings[10]).append(h2).append(strings[16]);
            sb.append(strings[13]).append(h3);
            logger.trace(sb.toString());
            Metric m1 = registry.getFirstMetric(parentDefinitionId);
            Metric m2 = registry.getSecondMetric(parentDefinitionId);
            Metric m3 = registry.getFourthMetric(parentDefinitionId);
            h1 = registryHash(m1, agentContext.getMetricRegistry());
            h2 = registryHash(m2, agentContext.getMetricRegistry());
            h3 = registryHash(m3, agentContext.getMetricRegistry());
            sb = new StringBuilder();
            sb.append(strings[11]+parentDefinitionId);
            sb.append(strings[15]).append(h1).append(strings[16]);
            sb.append(strings[10]).append(h2).append(strings[16]);
            sb.append(strings[13]).append(h3);
            logger.trace(sb.toString());
        }
    }

    private MetricAggregationSet createAggregationSet(String parentDefinitionId, InfoPointProbe probe) {
        // The third aggregator is left null; only the first, second and fourth are created.
        MetricAggregationSet aggregatorSet = new MetricAggregationSet(
                registry.createFirstAggregator(parentDefinitionId),
                registry.createSecondAggregator(parentDefinitionId),
                null,
                registry.createFourthAggregator(parentDefinitionId)
        );
        probe.setAggregationSet(aggregatorSet);
        return aggregatorSet;
    }

    /**
     * Returns the probe's response-time aggregator for desc, registering one and storing it by
     * name when absent. If registration throws, a warning is logged and null is returned, because
     * agg is still null from the failed lookup.
     */
    public MetricAggregator getOrCreateAggregator( String desc, String parentDefinitionId, InfoPointProbe probe) {

        MetricAggregationSet aggregatorSet = probe.getAggregationSet();

        if (aggregatorSet == null) {
            aggregatorSet =  createAggregationSet(parentDefinitionId, probe);
        }

        MetricAggregator agg = aggregatorSet.getAggregatorByName(desc);
        CounterMetricKey key = null;
        try {
            if (agg == null) {
                // The argument order makes desc the qualifier and parentDefinitionId the name, so
                // the metric is labelled with desc rather than the type name.
                key = new CounterMetricKey(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, desc, parentDefinitionId);
                agg = registry.registerAggregator(key);
                aggregatorSet.putAggregatorByName(desc, agg);
            }
        } catch (DuplicateMetricException e) {
            logger.warn(strings[2] + key + "", e);
        } catch (MetricDefinitionException e) {
            logger.warn(strings[1] + key + "", e);
        }

        return agg;
    }

    public void recordAverageResponseTime( String desc, long value, String parentDefinitionId, InfoPointProbe probe) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[4] + parentDefinitionId + strings[0] + desc);
        }
        getOrCreateAggregator(desc, parentDefinitionId, probe).aggregate(value);
    }

    public void recordCallsPerMinute(String desc, long value, String parentDefinitionId, InfoPointProbe probe) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[3] + parentDefinitionId + strings[0] + desc);
        }

        MetricAggregationSet aggregatorSet = probe.getAggregationSet();

        if (aggregatorSet == null) {
            aggregatorSet =  createAggregationSet(parentDefinitionId, probe);
        }

        // Calls-per-minute aggregators are kept in a separate by-name table from the response-time
        // ones, so one desc can have both kinds.
        MetricAggregator agg = aggregatorSet.getSecondaryAggregatorByName(desc);
        CounterMetricKey key = null;
        try {
            if (agg == null) {
                key = new CounterMetricKey(InfoPointPerformanceCounterType.CALLS_PER_MIN, desc, parentDefinitionId);
                agg = registry.registerAggregator(key);
                aggregatorSet.putSecondaryAggregatorByName(desc, agg);
            }
            // The aggregate call sits inside the try, so when registration fails the value is
            // dropped and only the warning is logged.
            agg.aggregate(value);
        } catch (DuplicateMetricException e) {
            logger.warn(strings[2] + key + "", e);
        } catch (MetricDefinitionException e) {
            logger.warn(strings[1] + key + "", e);
        }
    }

    /**
     * Hands the definition to the wrapper registry under parentDefinitionId, the same id the
     * record methods use to create aggregators.
     */
    public void registerDefinition(InfoPointMetricDefinition metricDef, String parentDefinitionId) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[8]+metricDef+strings[9]+parentDefinitionId);
        }
        registry.addDefinition(metricDef, parentDefinitionId);
    }

    public void registerProbe(InfoPointProbe p) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[7]+p.getId());
        }
        registry.addProbe(p);
    }

    public boolean isWarmedUp() {
        // The comparison is strict, so the sixth increment after a reset is the first that makes
        // this true.
        return callCount > threshold;
    }

    public void incrementCallCount() {
        callCount += 1;
    }

    /**
     * Log texts for the trace and warn calls above, built once when the class loads.
     */
    private static final String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    // Single-character strings get an extra xor before the positional key is applied.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // For a single character c the result is c ^ 0x27 ^ 118, since decode then applies the
            // position-0 key.
            chars[0] ^= 0x27;
        }
        return chars;
    }

    // Xors each character with a key chosen by its position modulo 5.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


    /**
     * Volatile, so a flag set on one thread is seen by others. Nothing shown clears it, and reset
     * leaves it untouched.
     */
    private volatile boolean parseErrorReported;

    /** Whether a metric value that is no number has been reported already. */
    public boolean isParseErrorReported() {
        return parseErrorReported;
    }

    public void setParseErrorReported() {
        // One-way: after the first call the flag stays true for this recorder's lifetime.
        parseErrorReported = true;
    }
}
