/*
 * Builds the metric for one specific instance of an exit point. It does this by adding two
 * properties to the node from the inherited buildRequest: a displayed name and the instance
 * identifier. The counter type key is the leaf. Whether the displayed name is the exit point name
 * or the type name depends on agentConfig.tracksByName and AgentFlags.alternatePath. Equality adds
 * the identifier, type and label to the superclass checks, while the hash adds only the
 * identifier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.protocol.MetricHandle;
import com.fenvetra.protocol.MetricNode;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.collections.ObjectUtils;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Metric for an exit point identified by its type, name and identifier.
 */
public class ExitPointMetric2 extends BaseTransactionMetric2 {

    private static final Logger logger;

    /**
     * equals calls identifier.equals, so the identifier must be non-null once superclass equality
     * holds.
     */
    private final String identifier;

    private final TransactionExitPointType exitPointType;

    /** The exit point name to collect metrics for */
    private final String exitPointName;

    /**
     * Property keys and log or toString text, picked by index. Each is built once at class load.
     */
    private static final String[] labels = new String[] {
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")), };

    static {
        logger = Logger.getLogger(xorDecode(xorChars("")));
    }

    /**
     * 
     * @param btId
     *            The business transaction id
     * @param label
     *            Additional text appended to the label built by buildLabel().
     * @param counterType
     *            the counter type for this metric
     * @param identifier
     *            Identifies the specific instance of this exit point
     * @param exitPointType
     *            The type of this exit point
     * @param exitPointName
     *            The exit point name
     */
    public ExitPointMetric2(long btId, String label, BTPerformanceCounterType counterType, String identifier,
            TransactionExitPointType exitPointType, String exitPointName) {
        // The label is stored by the superclass and read back in buildLabel and equals.
        super(btId, label, counterType);
        this.exitPointType = exitPointType;
        this.exitPointName = exitPointName;
        this.identifier = identifier;
    }

    /**
     * 
     * Get the identifier.
     * 
     * @return Returns the identifier.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Builds a label from the source id followed by the label text, if any.
     */
    public String buildLabel() {
        // With sourceId 42 and label "x" the result is "42x"; with a null label it is "42".
        StringBuilder sb = new StringBuilder();
        sb.append(sourceId);
        if (null != label)
            sb.append(label);
        return sb.toString();
    }

    @Override
    public Metric createMetric() {
        MetricNode mg = buildRequest();

        String rightNode;
        // The configuration is consulted on each call, so a change in name tracking takes effect
        // on the next createMetric.
        boolean detailedFlag = agentConfig.tracksByName(exitPointType, exitPointName);

        // Three cases: tracked with alternatePath off gives the exit point name; tracked with
        // alternatePath on gives the type name; not tracked gives the type name.
        if (detailedFlag) {
            rightNode = exitPointName;

            if (AgentFlags.alternatePath) {
                rightNode = ConstantKeys.typeName(exitPointType, exitPointType);
            }
        } else {
            rightNode = ConstantKeys.typeName(exitPointType, exitPointType);
        }
        // The name property is added before the identifier property, on the node from
        // buildRequest.
        mg.addProperty(labels[5], rightNode);
        mg.addProperty(labels[2], identifier);
        // The counter type key becomes the leaf of the handle.
        MetricHandle mr = new MetricHandle(mg, CounterTypeKeys.toKey(counterType));
        if (logger.isDebugEnabled()) {
            logger.debug(labels[4] + exitPointType + labels[3] + mr + "");
        }
        return MetricFactory.create(mr.getMetricPath(), counterType);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Only the identifier is mixed in beyond the superclass. This keeps hashes consistent,
        // because objects that are equal also share an identifier.
        result = 37 * result + super.hashCode();
        if (identifier != null) {
            result = 37 * result + identifier.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof ExitPointMetric2))
            return false;
        ExitPointMetric2 other = (ExitPointMetric2) that;
        boolean result = super.equals(other);
        if (result) {
            // Each check returns at its first mismatch, in this order: identifier, then type, then
            // label.
            result = identifier.equals(other.getIdentifier());
            if (!result) {
                return false;
            }

            result = (this.exitPointType == other.exitPointType);
            if (!result) {
                return false;
            }

            result = ObjectUtils.areEqual(label, other.label);
            if (!result) {
                return false;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // The text appends the identifier and the result of buildLabel to the superclass text.
        return super.toString() + labels[0] + getIdentifier() + labels[1] + buildLabel() + "";
    }

    /**
     * Uses the same scheme as xorDecode but with a different single-character mask. Strings of any
     * other length pass through unchanged.
     */
    private static final char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x65;
        }
        return chars;
    }

    private static final String xorDecode(char[] chars) {
        char KEYS[] = new char[] { 50, 96, 38, 75, 101 };
        // Each character is XORed in place with the key entry at position modulo five.
        for (int j = 0, i = 0, l = chars.length; i < l; i++, j++) {
            j %= KEYS.length;
            chars[i] ^= KEYS[j];
        }
        return new String(chars).intern();
    }
}
