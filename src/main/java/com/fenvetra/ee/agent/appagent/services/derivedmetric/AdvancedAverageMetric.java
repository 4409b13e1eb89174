/*
 * Supplies a derived metric's value from one of two sources: a fixed number read from the
 * configuration element, or the sum held by an advanced-average aggregator looked up in the metric
 * registry. The constructor reads two attributes and builds the aggregator spec once. getValue
 * checks the fixed value first. Otherwise it uses the weakly held aggregator, looking it up again
 * whenever that reference is empty or has been cleared.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricLookupException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;

public class AdvancedAverageMetric extends DerivedMetric {
    private static final Logger LOGGER = Logger.getLogger(xorDecode(xorChars("")));
    /**
     * A shared empty reference lets cachedAggregator start non-null, so getValue can call get()
     * without a null check; get() on it returns null, which triggers the first lookup.
     */
    private static final WeakReference<MetricAggregator> EMPTY_REF = new WeakReference<MetricAggregator>(null);
    private final String name;
    private final MetricRegistry metricRegistry;
    private final Metric aggregatorSpec;
    /**
     * Held weakly, so this metric does not keep the registry's aggregator alive; once the
     * aggregator is collected, get() returns null and getValue looks it up again.
     */
    private WeakReference<MetricAggregator> cachedAggregator = EMPTY_REF;
    private final String valueAttribute;

    public AdvancedAverageMetric(Element metricEl, MetricRegistry metricRegistry) {
        this.name = metricEl.getAttribute(xorDecode(xorChars("")));
        this.metricRegistry = metricRegistry;
        valueAttribute = metricEl.getAttribute(xorDecode(xorChars("")));
        // The spec is keyed by this metric's name and the ADVANCED_AVERAGE type, with the
        // remaining three arguments null.
        aggregatorSpec = new Metric(name, MetricAggregatorType.ADVANCED_AVERAGE, null, null, null);
    }

    @Override
    public double getValue() {
        // A constant value, when set, takes precedence
        if (StringUtils.isNotEmpty(valueAttribute)) {
            return StringUtils.parseDouble(valueAttribute);
        }
        // Look up the aggregator if it is no longer cached
        if (cachedAggregator.get() == null) {
            synchronized (this) {
                try {
                    // A MetricLookupException leaves cachedAggregator unchanged, so the next
                    // getValue call retries the lookup.
                    cachedAggregator = new WeakReference<MetricAggregator>(metricRegistry.getAggregator(aggregatorSpec));
                } catch (MetricLookupException e) {
                    // will try again next time
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(xorDecode(xorChars("")) +
                                name + xorDecode(xorChars("")));
                    }
                }
            }
        }
        // Read once into a strong local, so the aggregator cannot be collected between the null
        // check and the getSum call.
        final MetricAggregator aggregator = cachedAggregator.get();
        if (aggregator != null) {
            return aggregator.getSum();
        }
        // Reached when no aggregator was found, for example after the registry threw
        // MetricLookupException.
        return 0;
    }

    @Override
    public String toString() {
        return xorDecode(xorChars("")) + aggregatorSpec + xorDecode(
                xorChars("")) + valueAttribute + '\'' + '}';
    }

    /**
     * Returns the string's characters, XORing the single character with a fixed constant only when
     * the string has exactly one; empty or longer strings pass through unchanged to xorDecode.
     */
    private static char[] xorChars(String constString) {
        char[] chars = constString.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 'R';
        return chars;
    }

    // Decodes an obfuscated string by XOR with a repeating five-character key
    private static String xorDecode(char[] chars) {
        // Each character is XORed in place with a key character chosen by its position modulo LEN,
        // so position 5 reuses the key of position 0; the input array is overwritten and the
        // result is interned.
        final int LEN = 5; /* Number of characters in the xor sequence */
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            char aChar = chars[i];
            int xorCode;
            switch (i % LEN) {
                case (0):
                    xorCode = 'K';
                    break;
                case (1):
                    xorCode = 'M';
                    break;
                case (2):
                    xorCode = 'q';
                    break;
                case (3):
                    xorCode = '`';
                    break;
                default:
                    xorCode = 'R';
                    break;
            }
            chars[i] = (char) (aChar ^ xorCode);
        }
        return new String(chars).intern();
    }
}
