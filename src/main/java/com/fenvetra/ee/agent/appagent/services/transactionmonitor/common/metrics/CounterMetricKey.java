/*
 * Identifies one info-point performance counter by its counter type, a name and an optional
 * qualifier, and builds its Metric only when first asked. getMetric gets a node from createNode
 * and wraps it in a MetricHandle labelled either with the qualifier or with the type name from
 * CounterTypeNames. It then caches the Metric that MetricFactory creates from the handle's name.
 * equals compares type, name and qualifier, while hashCode uses the type alone, so keys that
 * differ only in name or qualifier land in the same hash bucket.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.protocol.MetricHandle;
import com.fenvetra.protocol.MetricNode;
import com.fenvetra.protocol.MetricScope;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CounterMetricKey {

    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private final InfoPointPerformanceCounterType counterType;
    private final String name;
    /**
     * Stays null when the two-argument constructor is used; no setter is shown, so it keeps its
     * constructor value.
     */
    private String qualifier;
    /**
     * Cache for getMetric, null until the first call and then reused by every later call.
     */
    private Metric metric;

    public CounterMetricKey(InfoPointPerformanceCounterType counterType, String name) {
        this.counterType = counterType;
        this.name = name;
    }

    public CounterMetricKey(InfoPointPerformanceCounterType counterType, String qualifier, String name) {
        this.counterType = counterType;
        this.name = name;
        this.qualifier = qualifier;
    }

    public InfoPointPerformanceCounterType getCounterType() {
        return counterType;
    }

    /**
     * Builds a two-level node path: a fixed first entry, then an entry holding this key's name.
     * Being protected, a subclass may override it to change the path that getMetric wraps.
     */
    protected MetricNode createNode() {
        MetricNode node = new MetricNode(MetricScope.DEFAULT);
        node.add(strings[2]);
        node.add(strings[1], this.name);
        return node;
    }

    public Metric getMetric() {
        if (metric == null) {
            MetricNode metricNode = createNode();
            MetricHandle mh;
            // Without a qualifier the counter type's name is used, unless the agent flag is set.
            if (qualifier == null && !AgentFlags.enabled) {
                mh = new MetricHandle(metricNode, CounterTypeNames.getTypeName(this.counterType));
            } else {
                mh = new MetricHandle(metricNode, qualifier);
            }
            if (logger.isTraceEnabled()) {
                logger.trace(strings[3]+mh+"");
            }
            // The metric is built from the handle's name, so the label chosen above decides which
            // metric this key maps to. Because the result is stored in the field, the branch above
            // runs at most once per key object while the field stays non-null.
            metric = MetricFactory.create(mh.getName(), this.counterType);
        }
        return metric;
    }

    @Override
    public int hashCode() {
        // Hashing only counterType stays consistent with equals, since equal keys always have the
        // same type. A null type hashes to the fixed 17.
        return (this.counterType == null) ? 17 : ConstantKeys.hash(this.counterType);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CounterMetricKey))
            return false;
        CounterMetricKey other = (CounterMetricKey) obj;
        // Types are compared by identity, not with equals.
        if (this.counterType != other.getCounterType())
            return false;
        if (this.name == null ? other.name != null : !this.name.equals(other.name))
            return false;
        // Together these three checks make a null qualifier equal only to another null qualifier,
        // and a non-null one equal only by String.equals.
        if (this.qualifier == null && other.qualifier != null)
            return false;
        if (this.qualifier != null && other.qualifier == null)
            return false;
        if (qualifier != null && !qualifier.equals(other.qualifier))
            return false;
        return true;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return strings[0] + ConstantKeys.describe(this.counterType) + "";
    }

    /**
     * Log and path texts used by createNode, getMetric and toString, built once when the class
     * loads. They come after logger in the source, so the logger is already set when this runs.
     */
    private static final String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    // Single-character strings get an extra xor before the positional key is applied.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // For a single character c the result is c ^ 0x39 ^ 98, because decode then applies the
        // position-0 key. Longer inputs skip this step.
        if (chars.length == 1) {
            chars[0] ^= 0x39;
        }
        return chars;
    }

    // Xors each character with a key chosen by its position modulo 5.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The keys repeat every five characters, so position 6 uses the same key as position
            // 1.
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal texts share one String instance.
        return new String(chars).intern();
    }
}
