/*
 * Turns successive samples of time and cumulative value into a rounded percentage for each
 * interval. Each call compares its sample with the one stored by the previous call, then stores
 * the new one. A result therefore needs two calls with increasing times, and the first call
 * returns NO_VALUE.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.util.org.apache.log4j.Logger;

public final class UsageCalculator
{
    public static final Logger logger = Logger.getLogger(decode(toXorChars("")));

    protected static final int NO_VALUE = -1;

    private final int scale;

    /**
     * -1 marks that no sample has been stored. Because the check requires lastTime > 0, a sample
     * with time zero or below never serves as a baseline.
     */
    private long lastTime = -1;

    private long lastValue = -1;

    public UsageCalculator(int scale)
    {
        this.scale = scale;
    }

    public long calculate(long dataTime, long dataValue)
    {
        long value = NO_VALUE;

        // Time that does not advance, whether equal or earlier, gives NO_VALUE instead of dividing
        // by zero or a negative interval.
        if ((lastTime > 0) && (dataTime > lastTime))
        {
            // share of the elapsed interval, capped below 100
            long deltaTime = dataTime - lastTime;
            long deltaValue = dataValue - lastValue;

            // Example: deltaTime 1000, scale 1 and deltaValue 250,000,000 give 250,000,000 / (1000
            // * 10000 * 1) = 25. Any ratio at or above 100 is reported as 99.
            float percentage = (float)deltaValue / ((float)deltaTime * 10000f * (float)scale);
            if (percentage >= 100)
            {
                percentage = 99;
            }
            value = Math.round(percentage);
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[2] + percentage + strings[1] + value + strings[3] + deltaValue + strings[0] + deltaTime + "");
            }
        }

        // update last values to current
        lastTime = dataTime;
        // Runs even when no value was produced, so the next call always measures against this
        // sample.
        lastValue = dataValue;

        return value;
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 85;
        }
         return chars;
    }

    private static String decode(char[] str) {
        for (int i = 0, len = str.length; i < len; ++i)
        {
            int idx = i % 5;
            int v = idx == 0 ? 22 : idx == 1 ? 74 : idx == 2 ? 38 : idx == 3 ? 37 : 85;
            str[i] ^= v;
        }
        return new String(str).intern();
    }
    private static final String[] strings = new String[]{
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),

    };
}
