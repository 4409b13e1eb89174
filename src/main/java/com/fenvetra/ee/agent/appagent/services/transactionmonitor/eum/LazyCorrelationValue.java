/*
 * Defers building a correlation string until toString is called, so the text stored on a request
 * reflects the transaction's EUM sink at that moment rather than when the object was made. If the
 * sink's id differs from the id captured at construction, a fixed fallback string from strings[0]
 * is returned instead, with a debug note.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

class LazyCorrelationValue {
    private final String expectedId;
    private final TransactionContext2 context;
    
    /**
     * flowMapString must be non-null, because toString calls equals on it.
     */
    public LazyCorrelationValue(final String flowMapString, final TransactionContext2 context) {
        this.expectedId = flowMapString;
        this.context = context;
    }
    
    @Override
    public String toString() {
        final CorrelationContext correlationContext = this.context.getEumSink();
        // Each toString call with a matching id marks the sink as used again and renders it fresh,
        // so repeated calls repeat both effects.
        if (this.expectedId.equals(correlationContext.getId())) {
            correlationContext.markUsed();
            return correlationContext.appendTo((StringBuilder)null).toString();
        }
        if (HttpRequestDataCollector.getLogger().isDebugEnabled()) {
            // Logs through the collector's logger, so the collector's log settings control this
            // message.
            HttpRequestDataCollector.getLogger().debug(LazyCorrelationValue.strings[1]);
        }
        return LazyCorrelationValue.strings[0];
    }
    
    private static final String[] strings;
    
    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decode(final String encoded) {
        // For example, index 6 gives 6 % 5 = 1, so that char is XORed with 75.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    static {
        final String[] D = new String[2];
        D[0] = decode("");
        D[1] = decode("");
        strings = D;
    }
}
