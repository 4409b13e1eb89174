/*
 * One shared instance forwards each formatted GUID message to the start and end profiles and stops
 * calling a profile once its calls have failed more than THRESHOLD times. Each profile has its own
 * AtomicInteger failure count and reported flag; a success leaves the count unchanged rather than
 * resetting it. invokeProfiles calls the one-argument form of each profile not yet given up on,
 * without counting failures. reset clears counts and flags so that attempts resume.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class GuidThresholdTracker {

    private static final GuidThresholdTracker INSTANCE;
    private static final Logger logger;
    private static final String[] strings = {decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};
    /**
     * Counts failed two-argument end calls, not all calls.
     */
    private final AtomicInteger endCount = new AtomicInteger(0);
    private final Profile endProfile = GuidMonitorConstants.END_PROFILE;
    private final AtomicInteger startCount = new AtomicInteger(0);
    private final Profile startProfile = GuidMonitorConstants.START_PROFILE;
    /**
     * Once true, the profile is skipped by both recordGuid and invokeProfiles until reset.
     */
    private boolean endReported = false;
    private boolean startReported = false;

    static {
        // INSTANCE is built before logger is assigned, which works because the constructor does
        // not log; its field initializers read GuidMonitorConstants and so trigger that class's
        // initialization.
        INSTANCE = new GuidThresholdTracker();
        logger = Logger.getLogger(decode(prepare("")));
    }

    private GuidThresholdTracker() {
    }

    public static GuidThresholdTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Short-circuiting means the count grows only after a failed call; for example six failures
     * take startCount from 1 to 6, at 6 > 5 the info line is logged and the flag set, and the
     * seventh call skips the start profile entirely.
     */
    public void recordGuid(String instrumentationId) {
        if (!this.startReported
                && !GuidReflectiveCaller.invokeQuietly(this.startProfile, String.format(GuidMonitorConstants.LOG_FORMAT, instrumentationId))
                && this.startCount.incrementAndGet() > GuidMonitorConstants.THRESHOLD) {
            // Concatenating the AtomicInteger prints its current value, the count that crossed the
            // threshold.
            logger.info(strings[1] + this.startCount + strings[0]);
            this.startReported = true;
        }

        // The end profile is handled on its own, with a separately formatted message, so one
        // profile can be given up on while the other keeps being called.
        if (!this.endReported
                && !GuidReflectiveCaller.invokeQuietly(this.endProfile, String.format(GuidMonitorConstants.LOG_FORMAT, instrumentationId))
                && this.endCount.incrementAndGet() > GuidMonitorConstants.THRESHOLD) {
            logger.info(strings[2] + this.endCount + strings[0]);
            this.endReported = true;
        }
    }

    public void invokeProfiles() {
        if (!this.startReported) {
            GuidReflectiveCaller.invokeQuietly(this.startProfile);
        }
        if (!this.endReported) {
            GuidReflectiveCaller.invokeQuietly(this.endProfile);
        }
    }

    /**
     * Clearing both counts and flags lets a profile given up on be tried again with a fresh
     * allowance of THRESHOLD failures.
     */
    public void reset() {
        this.startCount.set(0);
        this.endCount.set(0);
        this.startReported = false;
        this.endReported = false;
    }

    /**
     * Only a one-character array is changed here, by one XOR, before decode runs over it.
     */
    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xe;
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char current = chars[index];
            int key;
            // The key cycles through five cases by position, for example index 12 gives 12 % 5 = 2
            // and takes the third case.
            switch (index % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[index] = (char) (current ^ key);
        }
        return new String(chars).intern();
    }
}
