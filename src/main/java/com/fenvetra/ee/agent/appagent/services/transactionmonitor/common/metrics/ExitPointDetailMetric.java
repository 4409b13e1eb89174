/*
 * Builds metrics for one exit point that are named by a configured prefix, optionally followed by
 * the counter type key. createMetric hangs that name under the node from the inherited
 * buildExitPointRequest. getSubMetrics builds its own base-scope path, whose segments depend on
 * includeName and AgentFlags.alternatePath. Instances are reused through a static pool: obtain
 * either refills the pooled instance or constructs a new one, and recycle resets an instance and
 * puts it back. equals and hashCode extend the superclass checks with the prefix.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.protocol.MetricHandle;
import com.fenvetra.protocol.MetricNode;
import com.fenvetra.protocol.MetricScope;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Adds a name prefix and a flag for appending the counter type to ExitPointMetric.
 */
public final class ExitPointDetailMetric extends ExitPointMetric {

    /** The metric prefix */
    private String prefix = null;

    /** Indicator to let us know whether to append the counter type to the metric or not */
    private boolean appendDetail;

    private static final Logger logger;

    /**
     * Holds a single recycled ExitPointDetailMetric for reuse.
     */
    static final ObjectPool<ExitPointDetailMetric> pool = new ObjectPool<ExitPointDetailMetric>();

    /**
     * Text pieces, picked by index, for the trace message, the sub-metric path segments and
     * toString. Each is built once at class load through xorChars and xorDecode.
     */
    private static final String[] labels = new String[] {
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")), };

    static {
        logger = Logger.getLogger(xorDecode(xorChars("")));
    }

    /**
     * Creates an exit point metric named after the exit point type.
     * 
     * @param btId
     *            The business transaction id
     * @param counterType
     *            The counter type
     * @param exitPointType
     * @param overrideId
     * @param includeName
     *            Whether or not to include the exit point name
     * @param prefix
     * @param appendDetail
     */
    public ExitPointDetailMetric(long btId, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType,
            String overrideId, boolean includeName, String prefix, boolean appendDetail) {
        // The exit point type's string form is used as the metric name.
        super(btId, null, counterType, exitPointType, exitPointType.toString(), overrideId, includeName);
        // prefix must be non-null before createMetric or getSubMetrics runs, because new
        // StringBuilder(null) throws NullPointerException.
        this.prefix = prefix;
        this.appendDetail = appendDetail;
    }

    /**
     * Creates an exit point metric with an explicit metric name.
     *
     * @param btId
     *            The business transaction id
     * @param counterType
     *            The counter type
     * @param exitPointType
     * @param metricName
     *            The name of the exit point used in the metric path
     * @param prefix
     * @param appendDetail
     * @param overrideId
     * @param includeName
     *            Whether or not to include the exit point name
     */
    public ExitPointDetailMetric(long btId, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType,
            String metricName, String prefix, boolean appendDetail, String overrideId, boolean includeName) {
        // metricName is passed to both name parameters of the superclass constructor.
        super(btId, null, counterType, exitPointType, metricName, metricName, overrideId, includeName);
        this.prefix = prefix;
        this.appendDetail = appendDetail;
    }

    /**
     * Builds the metric named by the prefix and, optionally, the counter type.
     */
    @Override
    public final Metric createMetric() {
        // The node comes from the inherited buildExitPointRequest, and the prefix text becomes the
        // leaf given to MetricHandle.
        MetricNode mg = buildExitPointRequest();
        StringBuilder baselineRequest = new StringBuilder(prefix);
        // With prefix "Avg" and appendDetail true the leaf is "Avg " followed by the counter key;
        // with appendDetail false it is just "Avg".
        if (appendDetail)
            baselineRequest.append(" ").append(CounterTypeKeys.toKey(counterType));

        MetricHandle mr = new MetricHandle(mg, baselineRequest.toString());

        // The guard avoids building the message string when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace(ExitPointDetailMetric.labels[2] + mr + "");
        }
        return MetricFactory.create(mr.getMetricPath(), counterType);
    }

    @Override
    public Metric[] getSubMetrics() {
        // This uses a fresh BASE-scope node rather than buildExitPointRequest, so the path is
        // built only from the segments added below.
        MetricNode mg = new MetricNode(MetricScope.BASE);
        StringBuilder baselineRequest = new StringBuilder(prefix);
        if (appendDetail)
            baselineRequest.append(" ").append(CounterTypeKeys.toKey(counterType));
        // If includeName is true, the labels[4] segment is added, plus the labels[3] segment when
        // alternatePath is on. If includeName is false, only the labels[3] segment is added.
        if (includeName) {
            mg.addSegment(ExitPointDetailMetric.labels[4] + metricName);
            if (AgentFlags.alternatePath) {
                mg.addSegment(ExitPointDetailMetric.labels[3] + metricName);
            }
        } else {
            mg.addSegment(ExitPointDetailMetric.labels[3] + metricName);
        }
        // The node path and the prefix text are joined with no separator, and the result is
        // returned as a one-element array.
        return new Metric[] { MetricFactory.create(mg.getPath() + baselineRequest.toString(), counterType) };
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + super.hashCode();
        // A null prefix adds nothing to the hash. appendDetail is not part of either hashCode or
        // equals.
        if (prefix != null) {
            result = 37 * result + prefix.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object that) {
        // This also returns false for null.
        if (!(that instanceof ExitPointDetailMetric))
            return false;
        ExitPointDetailMetric other = (ExitPointDetailMetric) that;
        boolean result = super.equals(other);
        if (result) {
            // The prefix is compared only once superclass equality holds.
            result = StringUtils.areEqual(this.prefix, other.prefix);
        }
        return result;
    }

    @Override
    public String toString() {
        // The text appends the source id and the metric name to the superclass text.
        return super.toString() + ExitPointDetailMetric.labels[1] + sourceId + ExitPointDetailMetric.labels[0]
                + getMetricName() + "";
    }

    /**
     * The useBtIdinPath argument ends up in includeName on both paths.
     */
    public static ExitPointDetailMetric obtain(long btId, String label, BTPerformanceCounterType counterType,
            TransactionExitPointType exitPointType, String metricName, String metricPrefix, boolean appendDetail,
            String overrideId, boolean useBtIdinPath) {
        ExitPointDetailMetric result = pool.get();
        if (result == null) {
            result = new ExitPointDetailMetric(btId, counterType, exitPointType, metricName, metricPrefix, appendDetail,
                    overrideId, useBtIdinPath);
            // The constructor passes a null label to the superclass, so label is set here.
            result.label = label;
        } else {
            result = reinitialize(result, btId, label, counterType, exitPointType, metricName, metricPrefix,
                    appendDetail, overrideId, useBtIdinPath);
        }
        return result;
    }

    private static ExitPointDetailMetric reinitialize(ExitPointDetailMetric poolable, long btId, String label,
            BTPerformanceCounterType counterType, TransactionExitPointType exitPointType, String metricName,
            String metricPrefix, boolean appendDetail, String overrideId, boolean useBtIdinPath) {
        // The slot is emptied first, so a later obtain cannot hand out this same instance while it
        // is in use.
        pool.set(null);
        // Every field that the constructors and obtain set is overwritten, so no value from an
        // earlier use remains.
        poolable.sourceId = btId;
        poolable.label = label;
        poolable.counterType = counterType;
        poolable.exitPointType = exitPointType;
        poolable.metricName = metricName;
        poolable.prefix = metricPrefix;
        poolable.appendDetail = appendDetail;
        poolable.overrideId = overrideId;
        poolable.includeName = useBtIdinPath;
        return poolable;
    }

    @Override
    public void recycle() {
        // The instance is pooled only when it is marked reusable and the slot is empty. Otherwise
        // it is simply dropped.
        if (reusable && pool.get() == null) {
            reset();
            pool.set(this);
        }
    }

    @Override
    protected void reset() {
        super.reset();
        // The subclass fields are cleared after the superclass state.
        this.prefix = null;
        this.appendDetail = false;
    }

    /**
     * Only a string of length one has its character flipped by a fixed mask. Any other length is
     * returned unchanged.
     */
    private static final char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x36;
        }
        return chars;
    }

    /**
     * Each character is XORed in place with a five-entry key, cycling by position, and the result
     * is interned.
     */
    private static final String xorDecode(char[] chars) {
        char KEYS[] = new char[] { 33, 46, 36, 71, 54 };
        for (int j = 0, i = 0, l = chars.length; i < l; i++, j++) {
            // The key index wraps, so position 5 uses key entry 0 again.
            j %= KEYS.length;
            chars[i] ^= KEYS[j];
        }
        return new String(chars).intern();
    }
}
