/*
 * Immutable name for an RMI service, made of a key, an optional qualifier and a prefix. The
 * constructor precomputes fullKey from these parts and logs the new key at debug level. The static
 * initializer fills the text constants and the logger first and builds DEFAULT last, because the
 * constructor reads strings and log.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RmiServiceKey {
    private static final Logger log;
    private final String key;
    private final String qualifier;
    private final String prefix;
    private final String fullKey;
    /**
     * Public, static and not final, so code outside this class can replace the shared default.
     */
    public static RmiServiceKey DEFAULT;
    private static final String strings[];
    private static final String defaultKey;
    private static final String defaultPrefix;

    static {

         String[] tmpArray = new String[5];
        defaultKey = decodeString(prepareChars(""));
        defaultPrefix = decodeString(prepareChars(""));
        tmpArray[0] = decodeString(prepareChars(""));
        tmpArray[1] = decodeString(prepareChars(""));
        tmpArray[2] = decodeString(prepareChars(""));
        tmpArray[3] = decodeString(prepareChars(""));
        tmpArray[4] = decodeString(prepareChars(""));
         strings = tmpArray;
        log = Logger.getLogger(decodeString(prepareChars("")));

        // Must stay after the strings and log assignments; built earlier, the constructor would
        // index a null array.
        DEFAULT = new RmiServiceKey(defaultKey, null, defaultPrefix);
    }

    public RmiServiceKey(String key, String qualifier, String prefix) {
        this.key = key;
        this.qualifier = qualifier;
        this.prefix = prefix;
        // A null or empty qualifier is left out. Otherwise the qualifier is appended after the
        // key. Null prefix or key are concatenated as the text null rather than failing.
        if (StringUtils.isEmpty(qualifier)) {
            fullKey = prefix + strings[0] + key;
        }
        else {
            fullKey = prefix + strings[0] + key + "" + qualifier;
        }

        // Uses toString, so the debug line shows all three parts.
        if (log.isDebugEnabled()) {
            log.debug(strings[1] + toString());
        }
    }

    public String getKey() {
        return key;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getFullKey() {
        return fullKey;
    }

    @Override
    public String toString() {
        // Renders key, qualifier and prefix, each followed by a quote character, with labels from
        // strings[3], strings[4] and strings[2]. A null qualifier prints as null.
        return strings[3]+key + '\''+strings[4]+qualifier + '\''+strings[2]+ prefix + '\'' + '}';
    }

    /**
     * Same in-place, position-based XOR scheme as the other classes, with its own five constants;
     * the result is interned.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] ^= 'x';
                    break;
                case 1:
                    chars[i] ^= 'y';
                    break;
                case 2:
                    chars[i] ^= '5';
                    break;
                case 3:
                    chars[i] ^= 'L';
                    break;
                default:
                    chars[i] ^= '*';
            }
        }
        return new String(chars).intern();
    }

    /**
     * Only a one-char source gets the extra XOR with the fifth constant before decoding.
     */
    private static char[] prepareChars(String source) {
        char[] chars = source.toCharArray();
        if (chars.length == 1) chars[0] ^= '*';
        return chars;
    }
}
