package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The ErrorChain class represents a chain of {@link ChainedError} instances, each consisting of
 * a message and an optional cause. This class is used to uniquely identify
 * chained errors by keeping all messages in the causal chain.
 *
 * @see ChainedError
 */
public class ErrorChain implements ErrorKey {

    private final List<String> messages;
    private int cachedHash = -1;

    private static final String[] strings = new String[]{
        decode(""),
        decode("")
    };

    /**
     * Constructs a new ErrorChain instance for a given {@link ChainedError}.
     *
     * @param e the error instance to be inserted into this chain
     */
    public ErrorChain(ChainedError e) {
        this.messages = new ArrayList<String>(5);
        collectMessages(e);
    }

    private void collectMessages(Throwable e) {
        boolean stopAfterFirst = AgentFlags.stopFlag;
        while (e != null) {
            ChainedError lqe = (ChainedError) e;
            messages.add(lqe.getErrorMessage());
            e = e.getCause();
            // Only the first message is kept while the flag is set
            if (stopAfterFirst) {
                break;
            }
        }
    }

    /**
     * Determines the logical equality between {@link ErrorChain} instances. Logical equality
     * is based on that of the underlying chained error/cause messages.
     *
     * @param o the other object to be tested for equality
     * @return <code>true</code> iff both objects are logically equal
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ErrorChain that = (ErrorChain) o;

        if (!ObjectUtils.areEqual(messages, that.messages)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the logical hash code of this chained object.
     *
     * @return the logical hash code of this instance
     */
    public int hashCode() {
        if (cachedHash == -1) {
            cachedHash = CollectionUtil.hashCodeOf(messages);
        }
        return cachedHash;
    }

    /**
     * Returns the string representation of this object.
     *
     * @return the string representation of this chained object
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append(strings[1]);
        buffer.append(strings[0]).append(CollectionUtil.toDisplayString(messages));
        buffer.append(']');

        return buffer.toString();
    }

    // Reverses the XOR masking of the string constants of this class.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
