/*
 * Holds an enabled flag, threshold, count, total and timestamp as plain properties, together with
 * two ConfigurationChangeEvent counters checked against firstLimit and secondLimit. withinLimits
 * fails as soon as either counter exceeds its limit. resetCounters resets both counters, and
 * resetFirst clears only the first. checkThreshold clears the first counter when the given call
 * count is below the threshold.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;

public class ThrottleState implements SnapshotPolic2 {
    private boolean enabled;
    private int threshold;
    private int count;
    private int total;
    private long timestamp;
    private ConfigurationChangeEvent firstCounter = new ConfigurationChangeEvent();
    private ConfigurationChangeEvent secondCounter = new ConfigurationChangeEvent();
    private int firstLimit;
    private int secondLimit;

    private static final String[] strings = xorDecodeAll();

    public ThrottleState(int firstLimit, int secondLimit) {
        this.firstLimit = firstLimit;
        this.secondLimit = secondLimit;
    }

    public boolean withinLimits() {
        // Limits are inclusive: a first limit of 10 allows a count of 10 but not 11.
        if (firstCounter.getCount() > firstLimit) return false;
        if (secondCounter.getCount() > secondLimit) return false;
        return true;
    }

    /**
     * resetCounters calls reset on both counters, while resetFirst calls clear on the first only.
     * The effect of each is defined by ConfigurationChangeEvent.
     */
    public void resetCounters() {
        firstCounter.reset();
        secondCounter.reset();
    }

    public void resetFirst() {
        firstCounter.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Reaching the threshold returns true and leaves the counters alone. Below it, the first
     * counter is cleared before returning false. Example with threshold 5: a callCount of 5
     * returns true, while 4 clears the counter and returns false.
     */
    public boolean checkThreshold(int callCount, boolean flag) {
        if (callCount >= threshold) {
            return true;
        }
        resetFirst();
        return false;
    }

    @Override
    public String toString() {
        // Only the two counters appear in the text; the property fields are left out.
        return strings[0] + firstCounter + strings[1] + secondCounter + "";
    }

    // Decodes an obfuscated literal with a repeating five-value XOR key.
    private static String xorDecode(char[] chars) {
        // The key repeats every five chars, the array is overwritten in place, and the result is
        // interned.
        for (int i = 0; chars.length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String[] xorDecodeAll() {
        return new String[] {
            xorDecode("".toCharArray()),
            xorDecode("".toCharArray())
        };
    }
}
