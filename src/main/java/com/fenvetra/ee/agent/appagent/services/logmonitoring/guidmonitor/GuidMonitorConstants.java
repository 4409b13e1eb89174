/*
 * Holds the fixed names, parameter-type arrays and two Profile objects that describe a start call
 * and an end call, plus the log format and the failure threshold that GuidThresholdTracker uses.
 * All of it is computed once at class initialization. LOG_FORMAT reads
 * AgentKernel.getInstance().isFeatureEnabled() at that moment, so the kernel must be reachable
 * when this class first loads, and a later change to that flag leaves the format as it is.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;

public class GuidMonitorConstants {

    public static final Class[] END_PARAMETER_TYPES;
    public static final Class[] END_STRING_PARAMETER_TYPES;
    public static final Class[] START_PARAMETER_TYPES;
    public static final Class[] START_STRING_PARAMETER_TYPES;
    public static final Profile END_PROFILE;
    public static final Profile START_PROFILE;
    public static final String CONFIG_NAME;
    public static final String CONFIG_PATH;
    /**
     * Set inline so that, by textual order, it and TARGET_CLASS_NAME are assigned before the
     * static block passes them to the Profile constructors.
     */
    public static final String DEFAULT_STRATEGY = decode(prepare(""));
    public static final String END_METHOD_NAME;
    public static final String GUID_PREFIX = decode(prepare(""));
    public static final String LOG_FORMAT;
    public static final String LOGGER_CLASS_NAME;
    public static final String START_METHOD_NAME;
    public static final String TARGET_CLASS_NAME = decode(prepare(""));
    public static final String TRACKER_CLASS_NAME;
    /**
     * Slot numbers that match the last Profile constructor argument below; SLOT_COUNT 2 matches
     * the two-element caches in GuidReflectiveCaller.
     */
    public static final int END_INDEX = 1;
    public static final int START_INDEX = 0;
    public static final int SLOT_COUNT = 2;
    /**
     * GuidThresholdTracker gives up on a profile once its failure count exceeds this, that is on
     * the sixth failure.
     */
    public static final int THRESHOLD = 5;

    static {
        // The suffix is chosen once from the kernel flag, so both profiles share one format for
        // the life of the class.
        LOG_FORMAT = decode(prepare("")) + (AgentKernel.getInstance().isFeatureEnabled() ? decode(prepare("")) : decode(prepare("")));

        START_METHOD_NAME = decode(prepare(""));
        END_METHOD_NAME = decode(prepare(""));
        TRACKER_CLASS_NAME = decode(prepare(""));
        LOGGER_CLASS_NAME = decode(prepare(""));
        CONFIG_NAME = decode(prepare(""));
        CONFIG_PATH = decode(prepare(""));

        // Start uses (String, Object) for its two-argument form and a single String for its
        // one-argument form.
        START_PARAMETER_TYPES = new Class[]{String.class, Object.class};
        START_STRING_PARAMETER_TYPES = new Class[]{String.class};
        START_PROFILE = new Profile(TARGET_CLASS_NAME, START_METHOD_NAME, TRACKER_CLASS_NAME, START_PARAMETER_TYPES,
                DEFAULT_STRATEGY, START_STRING_PARAMETER_TYPES, 0);
        // End differs only in its second two-argument parameter type, which is String.
        END_PARAMETER_TYPES = new Class[]{String.class, String.class};
        END_STRING_PARAMETER_TYPES = new Class[]{String.class};
        END_PROFILE = new Profile(TARGET_CLASS_NAME, END_METHOD_NAME, TRACKER_CLASS_NAME, END_PARAMETER_TYPES,
                DEFAULT_STRATEGY, END_STRING_PARAMETER_TYPES, 1);
    }

    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4e;
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char current = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[index] = (char) (current ^ key);
        }
        return new String(chars).intern();
    }
}
