/*
 * Groups the aggregators that one exit-call measurement feeds: three fixed ones supplied at
 * construction, an optional custom aggregator, and six optional secondary aggregators set later.
 * record and recordWithSnapshot route one observation into the fixed and custom aggregators.
 * applySnapshot sends a snapshot's secondary values to the secondary aggregators, and before the
 * first such values it hands the set once to the listener's initialize. publishTo registers the
 * aggregators with a MetricRegistry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MetricSnapshot;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.DateFormatter;
import com.fenvetra.util.org.apache.log4j.Logger;

public final class MetricAggregatorSet {
    /**
     * The logger name is built through unscrambleToString.
     */
    private static final Logger LOG = Logger.getLogger(unscrambleToString("".toCharArray()));

    /** The average response time metric aggregator. */
    private final MetricAggregator averageResponseTime;

    /** The calls per minute metric aggregator. */
    private final MetricAggregator callsPerMin;
    /** The errors per minute metric aggregator. */
    private final MetricAggregator errorsPerMin;

    /**
     * All six stay null until setSecondaryAggregators is called; applySnapshot and publishTo skip
     * any that are null.
     */
    private MetricAggregator secondaryAggregatorE;
    private MetricAggregator secondaryAggregatorF;
    private MetricAggregator secondaryAggregatorG;
    private MetricAggregator secondaryAggregatorH;
    private MetricAggregator secondaryAggregatorI;
    private MetricAggregator secondaryAggregatorJ;

    /**
     * On sync calls it receives the raw event duration; while it is null, no custom value is
     * recorded.
     */
    private MetricAggregator customAggregator;

    /**
     * Null when the three-argument constructor is used; it is invoked at most once, through flush.
     */
    private AggregatorListener listener;
    
    /**
     * Volatile so that the unlocked check in applySnapshot sees the value written inside the
     * synchronized flush.
     */
    private volatile boolean flushed;
    
    public MetricAggregatorSet(MetricAggregator averageResponseTime,
                               MetricAggregator callsPerMin,
                               MetricAggregator errorsPerMin) {

        this(averageResponseTime, callsPerMin, errorsPerMin, null);
    }
    
    public MetricAggregatorSet(MetricAggregator averageResponseTime,
                               MetricAggregator callsPerMin,
                               MetricAggregator errorsPerMin,
                               AggregatorListener listener) {

        this.averageResponseTime = averageResponseTime;
        this.callsPerMin = callsPerMin;
        this.errorsPerMin = errorsPerMin;
        this.listener = listener;
    }

    /**
     * flushed is set in the finally block, so a listener that throws is logged once and never
     * retried; with no listener, the set is simply marked flushed.
     */
    private synchronized void flush() {
        if (flushed) return;
        try {
            if (listener != null) listener.initialize(this);
        } catch (Exception e) {
            LOG.error(e.toString(), e);
        } finally {
            flushed = true;
        }
    }

    /**
     * All six are replaced together, and passing null for one disables it.
     */
    public void setSecondaryAggregators(
            MetricAggregator secondaryAggregatorE,
            MetricAggregator secondaryAggregatorF,
            MetricAggregator secondaryAggregatorG,
            MetricAggregator secondaryAggregatorH,
            MetricAggregator secondaryAggregatorI,
            MetricAggregator secondaryAggregatorJ) {

        this.secondaryAggregatorE = secondaryAggregatorE;
        this.secondaryAggregatorF = secondaryAggregatorF;
        this.secondaryAggregatorG = secondaryAggregatorG;
        this.secondaryAggregatorH = secondaryAggregatorH;
        this.secondaryAggregatorI = secondaryAggregatorI;
        this.secondaryAggregatorJ = secondaryAggregatorJ;

    }

    public MetricAggregator getCustomAggregator() {
        return customAggregator;
    }

    public void setCustomAggregator(MetricAggregator customAggregator) {
        this.customAggregator = customAggregator;
    }

    public MetricAggregator getAverageResponseTime() {
        return averageResponseTime;
    }

    public MetricAggregator getCallsPerMin() {
        return callsPerMin;
    }

    public MetricAggregator getErrorsPerMin() {
        return errorsPerMin;
    }

    public final void record(boolean calling, long eventDuration, int errorCount, int callCount, boolean sync,
                          long firstCount, long secondCount) {
        recordWithSnapshot(calling, eventDuration, errorCount, callCount, sync, firstCount, secondCount, null);
    }

    /**
     * With calling false, only a positive errorCount and the snapshot are recorded. With sync
     * true, the average receives the duration normalized by DateFormatter.normalize; with sync
     * false, it receives the raw duration once.
     */
    public final void recordWithSnapshot(boolean calling, long eventDuration, int errorCount, int callCount, boolean sync,
                        long firstCount, long secondCount, MetricSnapshot snapshot) {

        if (errorCount > 0) {
            getCallsPerMin().add(errorCount);
        }

        if (calling) {
            if (sync) {
                if (customAggregator != null) customAggregator.add(eventDuration);
                getAverageResponseTime().addSummary(
                        DateFormatter.normalize(eventDuration), errorCount,
                        firstCount, secondCount);
                // In compatibility mode, each sync call adds a second summary with the raw
                // duration, so the average receives two samples per call.
                if (AgentFlags.compatibilityMode) {
                    getAverageResponseTime().addSummary(
                        eventDuration, errorCount,
                        firstCount, secondCount);
                }
            } else {
                getAverageResponseTime().addSummary(
                        eventDuration, errorCount,
                        firstCount, secondCount);
            }

            // Zero or negative counts are ignored, and only the calling path reaches this point.
            if (callCount > 0) {
                getErrorsPerMin().add(callCount);
            }
        }
        // The snapshot is applied after the base aggregators; record always passes null, so it
        // never gets here.
        if (snapshot != null) {
            applySnapshot(snapshot);
        }
    }

    /**
     * Does nothing unless the snapshot has secondary values; flush runs first so the listener's
     * initialize comes before any secondary value is added.
     */
    public void applySnapshot(MetricSnapshot snapshot) {
        if (snapshot.hasSecondaryValues()) {
            if (!flushed) flush();

            if (secondaryAggregatorE != null) secondaryAggregatorE.add(snapshot.secondaryValueE());
            if (secondaryAggregatorF != null) secondaryAggregatorF.add(snapshot.secondaryValueF());
            if (secondaryAggregatorG != null) secondaryAggregatorG.add(snapshot.secondaryValueG());
            if (secondaryAggregatorH != null) secondaryAggregatorH.add(snapshot.secondaryValueH());
            if (secondaryAggregatorI != null) secondaryAggregatorI.add(snapshot.secondaryValueI());
            if (secondaryAggregatorJ != null) secondaryAggregatorJ.add(snapshot.secondaryValueJ());
        }
    }

    /**
     * Registers in a fixed order: average response time, custom, calls per minute, errors per
     * minute, then each non-null secondary aggregator from E to J.
     */
    public final void publishTo(MetricRegistry mr) {
        mr.register(averageResponseTime);
        mr.register(this.customAggregator);
        mr.register(callsPerMin);
        mr.register(errorsPerMin);

        if (secondaryAggregatorE != null) mr.register(secondaryAggregatorE);
        if (secondaryAggregatorF != null) mr.register(secondaryAggregatorF);
        if (secondaryAggregatorG != null) mr.register(secondaryAggregatorG);
        if (secondaryAggregatorH != null) mr.register(secondaryAggregatorH);
        if (secondaryAggregatorI != null) mr.register(secondaryAggregatorI);
        if (secondaryAggregatorJ != null) mr.register(secondaryAggregatorJ);
    }

    /**
     * The XOR key cycles with the position modulo 5 through 106, 97, 96, 25 and 37; for example,
     * index 3 gives key 25.
     */
    private static String unscrambleToString(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 106 : (i % 5 == 1 ? 97 : (i % 5 == 2 ? 96 : (i % 5 == 3 ? 25 : 37)))));
        }

        return new String(chars).intern();
    }
}
