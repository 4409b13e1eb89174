/*
 * Accumulates per-key call statistics. recordSample adds one call, its duration and an optional
 * error. isOverThreshold compares the averages against Thresholds and then clears the window.
 * callCount keeps growing across windows, while sampleCount, totalDuration and errorCount only
 * cover the samples since the last isOverThreshold call. The key appears only in debug output.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.util.org.apache.log4j.Logger;

public class ExecutionStats {
    private static final Logger logger;
    private long callCount;
    private int sampleCount;
    /**
     * This is an int sum, so it wraps once it passes Integer.MAX_VALUE.
     */
    private int totalDuration;
    private int errorCount;
    private long key;

    private static final String[] strings = xorDecodeAll();

    public ExecutionStats(long key) {
        this.key = key;
    }

    public long getCallCount() {
        return callCount;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * cond true counts the sample as an error. Every call raises both callCount and sampleCount by
     * one.
     */
    public void recordSample(int duration, boolean cond) {
        callCount += 1L;
        ++sampleCount;
        totalDuration += duration;
        if (cond)
            ++errorCount;
    }

    public boolean isOverThreshold(Thresholds thresh) {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[5] + key + "");
            logger.debug(strings[4] + thresh.getMaxAverageDuration() + strings[1]
                    + thresh.getMaxErrorCount() + "");
        }
        try {
            // Integer division truncates. For example, totalDuration 250 over sampleCount 3 gives
            // 83, which against a maximum of 83 is not over. With no samples the average test is
            // skipped, so no division by zero occurs.
            if (sampleCount > 0 && totalDuration / sampleCount > thresh.getMaxAverageDuration()) {
                if (logger.isDebugEnabled())
                    logger.debug(strings[3] + totalDuration
                            + strings[0] + thresh.getMaxAverageDuration() + "");
                return true;

            }
            // The comparison is strict: 5 errors against a maximum of 5 is not over.
            if (errorCount > thresh.getMaxErrorCount()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[2] + errorCount
                            + strings[0] + thresh.getMaxErrorCount() + "");
                }
                return true;

            }
            return false;
        } finally {
            sampleCount = 0;
            totalDuration = 0;
            errorCount = 0;
        }
    }

    /**
     * Only a one-char input is altered, by XOR with 0x48. Other lengths reach xorDecode unchanged.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();

        if (chars.length == 1) {
            chars[0] ^= 0x48;
        }

        return chars;
    }

    // Decodes an obfuscated literal with a repeating five-value XOR key.
    private static String xorDecode(char[] chars) {
        // The key repeats every five positions, the array is overwritten, and the result is
        // interned.
        for (int i2 = 0; chars.length > i2; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i2] = (char) (chars[i2] ^ key);
        }
        return new String(chars).intern();
    }

    private static String[] xorDecodeAll() {
        return new String[] {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
        };
    }

    static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }
}
