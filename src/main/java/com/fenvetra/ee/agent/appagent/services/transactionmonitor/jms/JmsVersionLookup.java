/*
 * Resolves an agent name and reads version, build and revision values by reflection, returning
 * fallback values instead of throwing. resolveAgentName tries a field read first, then a method
 * call, and two volatile static flags shared by all callers remember what has failed so later
 * calls skip reflection. Each of the three static getters reads one static field of the class
 * named by strings[1], loaded through the class loader the caller passes in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsVersionLookup {

    /**
     * Entries are picked by fixed index below, so their order must not change.
     */
    private static final String[] strings = {
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars("")),
            decode(decodeToChars(""))
    };
    private static Logger logger = Logger.getLogger(decode(decodeToChars("")));

    /**
     * Cleared once neither lookup yields a name or the method call throws; after that every call
     * returns the default without any reflection.
     */
    private static volatile boolean enabled = true;

    /**
     * Set once the field read gives null, so later calls go straight to the method call.
     */
    private static volatile boolean fallbackAttempted = false;

    /**
     * Holds static helpers only, so no instances are made.
     */
    private JmsVersionLookup() {
    }

    /**
     * E.g. on a first call where the field gives null, fallbackAttempted is set and the method
     * call's name is returned, and later calls skip the field; if the method also gives null,
     * enabled is cleared and strings[5] is returned from then on.
     */
    public static String resolveAgentName(Object contextObject) {

        String agentName = null;
        if (enabled) {
            if (!fallbackAttempted) {
                agentName = readFieldValue(contextObject, agentName);
            }

            if (agentName == null) {
                fallbackAttempted = true;
                agentName = readAlternateField(contextObject, agentName);
            }
        }
        if (agentName == null) {
            enabled = false;
            agentName = strings[5];
        }
        if (logger.isDebugEnabled()) logger.debug(strings[6] + agentName);
        return agentName;
    }

    /**
     * Returns the passed-in value unchanged when reflection fails, so to the caller a failed read
     * looks the same as a null field.
     */
    private static String readFieldValue(Object contextObject, String agentName) {
        try {
            agentName = (String) ReflectionUtil.getFieldValue(contextObject, strings[12], true);
        }
        catch (ReflectionException2 e) {
            if (!e.isExpected())
                logger.warn(strings[10] + contextObject.getClass() + strings[11] + e);
        }
        return agentName;
    }

    /**
     * Unlike the field read, any reflection failure here, expected or not, disables all later
     * lookups.
     */
    private static String readAlternateField(Object contextObject, String agentName) {
        try {
            agentName = (String) ReflectionUtil.invokeMethod(contextObject, strings[9]);
        }
        catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                logger.warn(strings[8] + contextObject.getClass() + strings[7] + e);
            }
            enabled = false;
        }
        return agentName;
    }

    /**
     * On reflection failure the method returns its initial value; only unexpected failures are
     * logged, at warn level here and at error level in the build and revision getters.
     */
    public static String getAgentVersion(ClassLoader instrumentedClassloader) {
        String definedVersion = "";
        try {
            definedVersion = String.valueOf(ReflectionUtil.getStaticFieldValue(strings[1], instrumentedClassloader, strings[0]));
        }
        catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                logger.warn(strings[2], e);
            }
        }
        return definedVersion;
    }

    /**
     * Same pattern as getAgentVersion, reading the field named by strings[4].
     */
    public static String getAgentBuild(ClassLoader instrumentedClassloader) {
        String agentBuild = "";
        try {
            agentBuild = String.valueOf(ReflectionUtil.getStaticFieldValue(strings[1], instrumentedClassloader, strings[4]));
        }
        catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                logger.error(strings[3], e);
            }
        }
        return agentBuild;
    }

    /**
     * Same pattern again, reading the field named by strings[13].
     */
    public static String getAgentRevision(ClassLoader instrumentedClassloader) {
        String revision = "";
        try {
            revision = String.valueOf(ReflectionUtil.getStaticFieldValue(strings[1], instrumentedClassloader, strings[13]));
        }
        catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                logger.error(strings[14], e);
            }
        }
        return revision;
    }

    // Decodes the encoded string constants of this class.
    private static char[] decodeToChars(String enc) {
        char[] result = enc.toCharArray();
        // Only a one-char input is changed, by a fixed XOR mask; empty or longer input passes
        // through as is.
        if(result.length == 1) result[0] ^= 0x6d;
        return result;
    }

    /**
     * XORs each char in place with one of five keys chosen by its position mod 5, then interns the
     * text.
     */
    private static String decode(char[] enc) {
        char[] result = enc;
        for(int i = 0, j = result.length; i < j; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 109;
                    break;
            }
            result[i] = (char) (result[i] ^ key);
        }
        return new String(result).intern();
    }

}
