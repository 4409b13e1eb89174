/*
 * Reads string and int settings from a Map or a Properties object and falls back to a default. It
 * also creates a directory and sets its permissions. Each int reader calls its string reader with
 * a null default and ensurePresent true, turns null or empty into the default, and logs any value
 * it cannot parse. The logger name and the two message pieces are built at class load by
 * xorDecode, which works on the output of toMaskedChars.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public class ConfigUtils {

    final static Logger logger = Logger.getLogger(xorDecode(toMaskedChars("")));

    /**
     * A null map gives the default; an absent key, or one mapped to null, gives the default only
     * when ensurePresent is false and gives null otherwise.
     */
    public static String getConfigValue(Map<String, String> hm, String key, String defaultVal,
                                         boolean ensurePresent) {
        if (hm == null) {
            return defaultVal;
        } else {
            String value =  hm.get(key);
            if (value == null && ! ensurePresent) {
                return defaultVal;
            }
            return value;
        }
    }

    public static int getConfigInt(Map<String, String> hm, String key, int defaultVal) {
        String val = getConfigValue(hm, key, null, true);
        if (val == null || val.length() == 0) {
            return defaultVal;
        }
        try {
            // parseInt takes an optional sign but no spaces, so "5" gives 5 while " 5" falls to
            // the catch and returns defaultVal.
            return Integer.parseInt(val);
        } catch (NumberFormatException exc) {
            logger.error(strings[0] + val + strings[1] + defaultVal);
            return defaultVal;
        }

    }

    public static int getPropertyInt(Properties props, String key, int defaultVal) {
        String val = getPropertyValue(props, key, null, true);
        if (val == null || val.length() == 0) {
            return defaultVal;
        }
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException exc) {
            logger.error(strings[0] + val + strings[1] + defaultVal);
            return defaultVal;
        }
    }

    public static String getPropertyValue(Properties hm, String key, String defaultVal,
                                        boolean ensurePresent) {
        if (hm == null) {
            return defaultVal;
        } else {
            // getProperty also checks the default Properties of the object, so a key found only
            // there still counts as present.
            String value =  hm.getProperty(key);
            if (value == null && ! ensurePresent) {
                return defaultVal;
            }
            return value;
        }
    }

    /**
     * delete removes only a file or an empty directory, and no result is checked, so the returned
     * File may not exist; write is set for the owner only, while read and execute are set for
     * everyone.
     */
    public static File createWritableDir(String root) {
        File teDir = new File(root);
        teDir.delete();
        teDir.mkdirs();
        teDir.setWritable(true, true);
        teDir.setExecutable(true, false);
        teDir.setReadable(true, false);
        return teDir;
    }
    /**
     * Changes the given array in place and keys each char by index mod 5 (125, 76, 108, 72, and
     * 127 for remainder 4); for example, index 4 is XORed with 127.
     */
    private static String xorDecode(char[] ca) {
        char[] cs = ca;
        for (int i = 0, length = cs.length; i < length; ++i) {
            final char[] cs3 = cs;
            final int n3 = i;
            final int n2 = i % 5;
            int n = 127;
            switch (n2) {
                case 0:
                    n = 125;
                    break;
                case 2:
                    n = 108;
                    break;
                case 3:
                    n = 72;
                    break;
                case 1:
                    n = 76;
                    break;
            }
            cs3[n3] ^= n;
        }
        return new String(cs).intern();
    }

    /**
     * Only an input of one char is changed: it is XORed with 127, and xorDecode then XORs index 0
     * with 125, so the net mask is 127 ^ 125 = 2.
     */
    private static char[] toMaskedChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final char[] array = charArray;
            final int n = 0;
            array[n] ^= '\u007f';
        }
        return charArray;
    }

    private static final String[] strings = new String[]{
        xorDecode(toMaskedChars("")),
        xorDecode(toMaskedChars(""))
    };
}
