/*
 * Describes one performance counter type as a metric. It builds the metric path, names the metric
 * by appending the counter type's key, and asks MetricFactory for the definition. createMetrics
 * does the same but adds the detection delay as a path attribute, and forTimeWindow makes an
 * aggregator of the type the definition asks for. Equality and hashing depend only on the counter
 * type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.protocol.MetricName;
import com.fenvetra.protocol.MetricPath;
import com.fenvetra.protocol.MetricPathStyle;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregations;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PerformanceCounterMetric {

    /**
     * Masked constants: 0 is the path name, 1 starts toString, 2 is the attribute name for the
     * detection delay, and 3 starts the trace line.
     */
    private static final String[] strings = {unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")),
            unmask(toChars(""))};

    private static final Logger logger = Logger.getLogger(unmask(toChars("")));
    protected final BTPerformanceCounterType type;

    public PerformanceCounterMetric(BTPerformanceCounterType type) {

        this.type = type;
    }

    public BTPerformanceCounterType getType() {
        return type;
    }

    /**
     * Protected, so a subclass can supply another parent path; createMetric uses whatever this
     * returns, while createMetrics builds its own path.
     */
    protected MetricPath createRequest() {

        MetricPath parent = new MetricPath(MetricPathStyle.DEFAULT);
        parent.setName(strings[0]);

        return parent;
    }

    public Metric createMetric() {

        MetricPath dataRequest = createRequest();
        // The metric name is the parent path plus the key that CounterTypeKeys gives for this
        // type.
        MetricName metricName = new MetricName(dataRequest, CounterTypeKeys.toKey(type));

        if (logger.isTraceEnabled()) {
            logger.trace(strings[3] + metricName + "");
        }

        return MetricFactory.create(metricName.getMetricName(), type);
    }

    public Metric getMetricDefinition() {
        return createMetric();
    }

    /** @return the aggregator that counts this counter's values over a time window of the given length */
    public MetricAggregator forTimeWindow(long timeWindow) {
        // Each call builds a new metric definition just to read its aggregator type, then returns
        // a new aggregator.
        return MetricAggregations.createAggregator(createMetric().getAggregatorType());
    }

    public Metric[] createMetrics(long detectionDelay) {

        MetricPath parent = new MetricPath(MetricPathStyle.DEFAULT);
        parent.setName(strings[0]);
        // The delay goes in as text, so delay 300 gives the attribute value 300 and a different
        // metric from delay 600.
        parent.setAttribute(strings[2], String.valueOf(detectionDelay));

        // The name is the path string with the counter key appended directly; the array always has
        // one element.
        return new Metric[] { MetricFactory.create(parent.getPath() + CounterTypeKeys.toKey(type), type) };
    }

    public int hashCode() {

        // A null type hashes to 17; otherwise ConstantKeys.hashOf decides.
        return type == null ? 17 : ConstantKeys.hashOf(type);
    }

    public boolean equals(Object obj) {

        if (!(obj instanceof PerformanceCounterMetric)) {
            return false;
        }

        PerformanceCounterMetric other = (PerformanceCounterMetric)obj;

        // Types are compared by reference, so any PerformanceCounterMetric, subclasses included,
        // with the same type constant is equal.
        return (type == null) ? (type == other.getType()) : (type == other.getType());
    }

    public String toString() {

        return strings[1] + ConstantKeys.nameOf(type, type) + "";
    }

    /**
     * Only a one-character string is changed, by XOR with 0x6e.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6e;
        }
        return chars;
    }

    // Reverses the XOR mask applied to the string constants.
    private static String unmask(char[] chars) {
        // The key is chosen by position modulo 5 from 60, 98, 55, 22 and 110, so index 7 uses 55.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
