/*
 * Adapts a derived metric definition to the MetricAggregator interface so the registry can read
 * it. getRawValue computes the definition's value on demand and reports it as one reading.
 * Samples, summaries, merges, resets and clears are ignored, getSum stays 0 and isValid is always
 * true, so the value comes only through getRawValue.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregationSnapshot;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

class DerivedMetricAggregator implements MetricAggregator {
    final DerivedMetricService service;
    final DerivedMetricDefinition definition;

    DerivedMetricAggregator(DerivedMetricService service, DerivedMetricDefinition definition) {
        this.service = service;
        this.definition = definition;
    }

    public RawMetricValue getRawValue() {
        long value = 0;
        try {
            // The cast truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2, NaN becomes 0,
            // and values beyond the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
            value = (long) definition.computeValue();
        } catch (Exception e) {
            // Any exception is logged together with the definition, and value stays 0, so the
            // registry still receives a reading.
            service.getLogger().error(xorDecode("".toCharArray()) + definition);
        }
        // The same value fills every position except the second, which is 1.
        return new RawMetricValue(value, 1L, value, value, value);
    }

    // Decodes an obfuscated string by XOR with a repeating five-character key
    private static String xorDecode(char[] chars) {
        // The key character repeats every five positions, and chars is overwritten in place.
        final int LEN = 5; /* Number of characters in the xor sequence */
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            char aChar = chars[i];
            int xorCode;
            switch (i % LEN) {
                case (0):
                    xorCode = 0x77;
                    break;
                case (1):
                    xorCode = 0x6e;
                    break;
                case (2):
                    xorCode = 0x4a;
                    break;
                case (3):
                    xorCode = 0x2a;
                    break;
                default:
                    xorCode = 0x01;
                    break;
            }
            chars[i] = (char) (aChar ^ xorCode);
        }
        return new String(chars).intern();
    }

    public boolean isValid() {
        return true;
    }

    public void reset() {
    }

    public void addSample(long sampleValue) {
    }

    public void addSample(long sampleValue, boolean resetOnOverflow) {
    }

    public void addSummary(long sum, long count, long min, long max) {
    }

    public void recordValue(long sampleValue) {
    }

    public long getSum() {
        return 0;
    }

    public void clear() {
    }

    public MetricAggregatorType getAggregatorType() {
        // Reported as SUM regardless of how the definition computes its value.
        return MetricAggregatorType.SUM;
    }

    public void merge(AggregationSnapshot otherAggregator) {

    }
}
