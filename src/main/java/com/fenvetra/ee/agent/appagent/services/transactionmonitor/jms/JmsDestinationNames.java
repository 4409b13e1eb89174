/*
 * Maps a destination key to a display name by searching the key for markers listed in
 * DestinationTypeTable. Results are memoised in a static BoundedMap, so a key is resolved again
 * only if its entry is no longer cached. A key containing no marker resolves to defaultName. Three
 * predicates compare a kind string against fixed entries of the string table.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsDestinationNames {

	static final Logger log = Logger.getLogger(decrypt(toChars("")));

	public static final String defaultName = decrypt(toChars(""));

	/**
	 * Static, so it is shared by every caller in the class loader.
	 */
	private static BoundedMap<String, String> cache = new BoundedMap<String, String>();

    private static final String[] strings = new String[]{ decrypt(toChars(""))
													    , decrypt(toChars(""))
													    , decrypt(toChars(""))
													    , decrypt(toChars(""))
													    , decrypt(toChars(""))
	};
    
	public static String lookupName(String key) {

		String name = cache.get(key);
		// On a cache miss the key is resolved and stored. The debug line then reports both the
		// resulting name and the key.
		if (name == null) {
			name = resolveName(key);
			cache.put(key, name);
		}
		if (log.isDebugEnabled()) {
			log.debug(strings[0] + name + strings[1] + key);
		}
		return name;
	}

	// first marker contained in the key decides the name
	private static String resolveName(String key) {
	    boolean loopFlag = AgentFlags.loopFlag != 0;

		// Markers are tried in the table's iteration order, so a key containing several markers
		// takes the name of the first one listed. When loopFlag is non-zero, only the first marker
		// is tested before falling back to defaultName.
		for (String marker : DestinationTypeTable.markers) {
			if (key.contains(marker)) {
				return DestinationTypeTable.namesByMarker.get(marker);
			}

			if (loopFlag) {
				break;
			}
		}
		return defaultName;
	}

	public static boolean isFirstKind(String kind) {
		// A null kind throws NullPointerException. The three predicates check table slots 3, 2 and
		// 4 respectively.
		return kind.equals(strings[3]);
	}

	public static boolean isSecondKind(String kind) {
		return kind.equals(strings[2]);
	}

	public static boolean isThirdKind(String kind) {
		return kind.equals(strings[4]);
	}

    private static char[] toChars(String s) {
        char[] buf = s.toCharArray();
        // Only a one-character input gets this extra XOR with 5 before decrypt runs; longer
        // strings pass through unchanged.
        if (buf.length == 1) buf[0] ^= 5;
        return buf;
    }

    // decodes an obfuscated string constant
    private static String decrypt(char[] buf) {
        for (int i = 0, l = buf.length; i < l; i++) {
            char c = buf[i];
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 111;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 5;
                    break;
            }
            buf[i] = (char) (c ^ mask);
        }
        return new String(buf).intern();
    }
}
