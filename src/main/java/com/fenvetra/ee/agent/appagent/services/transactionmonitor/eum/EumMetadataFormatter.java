/*
 * Formats EUM metadata entries as strings. Each key's ordinal is mapped through
 * EumMetadataKeyMap.keyIndex to a label, or to an empty string when labels are off, and the
 * value's string form is appended. formatEntries applies this in the map's key order, unless the
 * shared early-exit flag cuts it off after the first entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.ControlFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EumMetadataFormatter {
    /**
     * Only mapped indexes 1 to 7 are accepted. Any other index, including 0, throws
     * IllegalArgumentException even when addLabels is false, because the switch runs before the
     * flag is checked.
     */
    public static String keyLabel(final EUMMetadataKey key, final boolean addLabels) {
        switch (EumMetadataKeyMap.keyIndex[key.ordinal()]) {
            case 6: {
                return addLabels ? S[1] : "";
            }
            case 7: {
                return addLabels ? S[4] : "";
            }
            case 5: {
                return addLabels ? S[7] : "";
            }
            case 1: {
                return addLabels ? S[2] : "";
            }
            case 4: {
                return addLabels ? S[0] : "";
            }
            case 2: {
                return addLabels ? S[3] : "";
            }
            case 3: {
                return addLabels ? S[6] : "";
            }
            default: {
                throw new IllegalArgumentException(S[5]);
            }
        }
    }

    public static String formatEntry(final EUMMetadataKey key, final Object value, final boolean addLabels) {
        // Under Java string concatenation, a null value comes out as the text "null".
        return keyLabel(key, addLabels) + "" + value;
    }

    public static List<String> formatEntries(final Map<EUMMetadataKey,Object> metadata, final boolean addLabels) {
        // The flag is read once. When it is true, the list holds at most one entry, and an empty
        // map always gives an empty list.
        final boolean stopEarly = ControlFlags.earlyExit;
        final List<String> entries = new ArrayList<String>(metadata.size());
        for (final EUMMetadataKey key : metadata.keySet()) {
            // Each entry costs a second map lookup, because iteration is over keys rather than
            // entries.
            entries.add(formatEntry(key, metadata.get(key), addLabels));
            if (stopEarly) {
                break;
            }
        }
        return entries;
    }

    private static final String[] S;

    static {
        final String[] D = new String[8];
        D[0] = decode("");
        D[1] = decode("");
        D[2] = decode("");
        D[3] = decode("");
        D[4] = decode("");
        D[5] = decode("");
        D[6] = decode("");
        D[7] = decode("");
        S = D;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decode(final String encoded) {
        // For example, index 9 gives 9 % 5 = 4, so that char is XORed with 95.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
