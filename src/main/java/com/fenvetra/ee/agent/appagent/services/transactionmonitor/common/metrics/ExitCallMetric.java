/*
 * Models one exit-call metric identified by a transaction name, an exit point type, an exit call
 * name and a counter type, and turns that identity into a published Metric. buildProperties
 * assembles a MetricNode path, and createMetric wraps it in a MetricHandle that MetricFactory
 * converts. Equality and hashing use the same four fields, with the hash computed once in the
 * constructor, so instances can serve as map keys. The path segments, property keys and logger
 * name come from string constants built at class load by a character transform.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.protocol.MetricHandle;
import com.fenvetra.protocol.MetricNode;
import com.fenvetra.protocol.MetricScope;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointFilter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.util.ActivatableMetric;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitCallMetric implements ActivatableMetric {
    /** Logger for this class. */
    private static final Logger LOG;

    /**
     * Name of the transaction this metric is associated with.
     */
    private final String transactionName;

    /**
     * The exit point type for the transaction this metric is associated with.
     */
    private final TransactionExitPointType exitPointType;

    /**
     * The detail name assigned to the exit call for the transaction this metric is associated with.
     */
    private final String exitCallName;

    /**
     * Selects the kind of handle created in createMetric through ConstantKeys.forCounterType, and
     * is part of the metric's identity.
     */
    protected final BTPerformanceCounterType counterType;

    /**
     * Flag indicating whether this metric is active or not.
     */
    protected boolean active = false;

    /**
     * Precomputed hash code.
     */
    private final int identityHash;

    /**
     * Decides in buildProperties whether the exit call name itself may become the metric name.
     */
    private final ExitPointFilter filter;

    /**
     * Path segments, property keys and a format pattern for buildProperties, built at class load
     * by passing each through scrambleChars and then unscrambleToString; entries 0 to 5 are all
     * read.
     */
    private static final String[] encodedStrings = new String[]{
        unscrambleToString(scrambleChars("")),
        unscrambleToString(scrambleChars("")),
        unscrambleToString(scrambleChars("")),
        unscrambleToString(scrambleChars("")),
        unscrambleToString(scrambleChars("")),
        unscrambleToString(scrambleChars("")),
    };

    /**
     * Uses the exit point filter held by AgentRegistry when the caller supplies none.
     */
    ExitCallMetric(String transactionName, TransactionExitPointType exitPointType, String exitCallName, BTPerformanceCounterType counterType) {
        this(transactionName, exitPointType, exitCallName, counterType, AgentRegistry.getExitPointFilter());
    }

    /**
     * A null transactionName or exitCallName throws NullPointerException here, because the hash is
     * computed eagerly; all identity fields are final, so the cached hash stays valid.
     */
    ExitCallMetric(String transactionName, TransactionExitPointType exitPointType, String exitCallName, BTPerformanceCounterType counterType, ExitPointFilter filter) {
        this.transactionName = transactionName;
        this.exitPointType = exitPointType;
        this.counterType = counterType;
        this.exitCallName = exitCallName;
        this.identityHash = transactionName.hashCode() ^
            ConstantKeys.hashOf(exitPointType)
            ^ exitCallName.hashCode()
            ^ ConstantKeys.hashOf(counterType);
        this.filter = filter;
    }

    public BTPerformanceCounterType getCounterType() {
        return counterType;
    }

    /**
     * Builds the metric path for this exit call.
     */
    protected MetricNode buildProperties() {
        // The two fixed segments are appended before any property is put, so every exit-call path
        // shares the same prefix.
        MetricNode node = new MetricNode(MetricScope.DEFAULT);

        node.append(encodedStrings[2]);
        node.append(encodedStrings[1]);

        String metricName;

        // Only a filter match lets the raw exit call name through, and compatibility mode
        // overrides even that, so a non-matching name and compatibility mode both end at the
        // type-derived name from ConstantKeys.nameOf.
        if (filter.matches(exitPointType, exitCallName)) {
            metricName = exitCallName;
            if (AgentFlags.compatibilityMode) {
                metricName = ConstantKeys.nameOf(exitPointType, exitPointType);
            }
        } else {
            metricName = ConstantKeys.nameOf(exitPointType, exitPointType);
        }

        // The second property combines a constant prefix with the transaction name through the
        // format pattern held in entry 3.
        node.put(encodedStrings[0], metricName);
        node.put(encodedStrings[5],
                String.format(encodedStrings[3], encodedStrings[4], transactionName));

        return node;
    }

    /**
     * Each call rebuilds the node and creates a new Metric; counterType is passed to both the
     * handle and the factory.
     */
    public Metric createMetric() {
        MetricNode node = buildProperties();

        MetricHandle handle = new MetricHandle(node, ConstantKeys.forCounterType(counterType));
        return MetricFactory.create(handle.build(),  counterType);
    }

    @Override
    public int hashCode() {
        return identityHash;
    }

    @Override
    public boolean equals(Object o) {
        // The cached hashes are compared first as a cheap rejection, enums are compared by
        // reference and strings with equals, which matches the fields used by hashCode.
        boolean result = this == o;
        if (!result) {
            if (o instanceof ExitCallMetric) {
                ExitCallMetric other = (ExitCallMetric)o;

                result = identityHash == other.identityHash
                    && exitPointType == other.exitPointType
                    && exitCallName.equals(other.exitCallName)
                    && counterType == other.counterType
                    && transactionName.equals(other.transactionName);
            }
        }

        return result;
    }

    public void onInit() {
        // intentionally empty.
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    static {
        // The logger name goes through the same two-step transform as encodedStrings.
        LOG = Logger.getLogger(unscrambleToString(scrambleChars("")));
    }

    /**
     * Only a single-character input has its character XORed with 95 here; empty and longer inputs
     * pass through unchanged to unscrambleToString.
     */
    private static char[] scrambleChars(String keyString) {
        char[] chars = keyString.toCharArray();
        if (chars.length == 1) chars[0] = (char)(chars[0] ^ 95);
        return chars;
    }

    private static String unscrambleToString(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            // The XOR key cycles with the position modulo 5 through 75, 23, 22, 20 and 95; for
            // example, index 7 gives 7 % 5 = 2 and key 22. The result is interned, so equal
            // strings share one instance.
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 75 : (i % 5 == 1 ? 23 : (i % 5 == 2 ? 22 : (i % 5 == 3 ? 20 : 95)))));
        }

        return new String(chars).intern();
    }
}
