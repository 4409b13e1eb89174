/*
 * Holds the settings for instance counting: a count limit, a depth limit, included and excluded
 * class-name sets, and two regular expressions built from name sets by StringMatcher.toPattern.
 * The static block fills DEFAULT_INCLUDES and DEFAULT_EXCLUDES and only then builds DEFAULT,
 * because every constructor call reads DEFAULT_EXCLUDES. All name strings are produced at class
 * load by passing literals through stringToChars and then decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringMatcher;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class InstanceCountConfig {

    /**
     * Limit used by DEFAULT and by the one-argument constructor; MAX_DEPTH plays the same role for
     * depth.
     */
    private static final int MAX_COUNT = 20;

    private static final int MAX_DEPTH = 20;

    private final int maxCount;

    private final int maxDepth;

    private final Set<String> excludedClasses;

    private final Set<String> includedClasses;

    private final Pattern includePattern;

    private final Pattern excludePattern;

    public static final Set<String> DEFAULT_INCLUDES;

    public static final Set<String> DEFAULT_EXCLUDES;

    public static final InstanceCountConfig DEFAULT;

	/**
	 * Sample names used only by main; they exist before the static block runs, since static
	 * initializers execute in textual order.
	 */
	private static final String labels[] = {
		decodeString(stringToChars("")), 
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars("")),
		decodeString(stringToChars(""))
	};
	
    static {
        // Capacity 2 with load factor 1 holds the two includes without a resize; capacity 10
        // likewise covers the six excludes.
        DEFAULT_INCLUDES = new HashSet(2, 1);
        DEFAULT_EXCLUDES = new HashSet(10, 1);
        DEFAULT_INCLUDES.add(decodeString(stringToChars("")));
        DEFAULT_INCLUDES.add(decodeString(stringToChars("")));
        DEFAULT_EXCLUDES.add(decodeString(stringToChars("")));
        DEFAULT_EXCLUDES.add(decodeString(stringToChars("")));
        DEFAULT_EXCLUDES.add(decodeString(stringToChars("")));
        DEFAULT_EXCLUDES.add(decodeString(stringToChars("")));
        DEFAULT_EXCLUDES.add(decodeString(stringToChars("")));
        DEFAULT_EXCLUDES.add(decodeString(stringToChars("")));
        // Must come after the adds, because the constructor compiles DEFAULT_EXCLUDES into a
        // Pattern right away, so a later add would not reach DEFAULT's exclude pattern.
        DEFAULT = new InstanceCountConfig(MAX_COUNT, MAX_DEPTH, new HashSet(1), DEFAULT_INCLUDES);
    }

    public InstanceCountConfig(int maxCount, int maxDepth, Set<String> excludedClasses, Set<String> includedClasses) {
        this.maxCount = maxCount;
        this.maxDepth = maxDepth;
        this.excludedClasses = excludedClasses;
        this.includedClasses = includedClasses;
        includePattern = StringMatcher.toPattern(includedClasses, true);
        // The include pattern comes from the given set, but the exclude pattern always comes from
        // DEFAULT_EXCLUDES; the excludedClasses argument is only stored and returned by
        // getExcludedClasses.
        excludePattern = StringMatcher.toPattern(DEFAULT_EXCLUDES, false);
    }

    /**
     * Uses the 20/20 limits and DEFAULT_INCLUDES, so only the excluded set varies.
     */
    public InstanceCountConfig(Set<String> excludedClasses) {
        this(MAX_COUNT, MAX_DEPTH, excludedClasses, DEFAULT_INCLUDES);
    }

    /**
     * Prints, for each of the seven sample names, whether DEFAULT's include pattern matches the
     * whole name (matches(), not find()).
     */
    public static void main(String args[]) {
		boolean initialoptimize = AgentFlags.stopEarly;	

        Pattern pattern = DEFAULT.getIncludePattern();
        System.out.println(pattern.matcher(labels[6]).matches());
        System.out.println(pattern.matcher(labels[1]).matches());
        System.out.println(pattern.matcher(labels[0]).matches());        
        System.out.println(pattern.matcher(labels[5]).matches());
        System.out.println(pattern.matcher(labels[2]).matches());        
        System.out.println(pattern.matcher(labels[3]).matches());
        System.out.println(pattern.matcher(labels[4]).matches());
		
		// When AgentFlags.toggle is set, stopEarly becomes the inverse of the value read on entry,
		// so a second run flips it back.
		if (AgentFlags.toggle)
			AgentFlags.stopEarly = !initialoptimize;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public Set<String> getExcludedClasses() {
        return excludedClasses;
    }

    public Set<String> getIncludedClasses() {
        return includedClasses;
    }

    public Pattern getIncludePattern() {
        return includePattern;
    }

    public Pattern getExcludePattern() {
        return excludePattern;
    }
	
	/**
	 * A one-character input gets an extra XOR with 107 before decodeString applies its own key,
	 * e.g. 'A' (65) becomes 42, then 42 ^ 79 = 101 ('e'); longer inputs pass through unchanged.
	 */
	private static char[] stringToChars(String label) {
		char[] key = label.toCharArray();
		if (key.length == 1) {
			key[0] ^= 107;
		}
		return key;
	}
	
	// decodes an obfuscated string constant with a repeating five-value XOR key
	private static String decodeString(char[] key) {
		// Character i is XORed in place with entry i % 5 of the key 79, 1, 117, 20, 107; e.g.
		// position 7 uses 117.
		for (int i2 = 0; key.length > i2; i2++) {
			int c2 = key[i2];
			switch (i2 % 5) {
				case 0:
					c2 ^= 79;
					break;

				case 1:
					c2 ^= 1;
					break;

				case 2:
					c2 ^= 117;
					break;

				case 3:
					c2 ^= 20;
					break;

				default:
					c2 ^= 107;
					break;
			}
			key[i2] = (char)c2;
		}
		String label = new String(key);
		// Interning makes equal decoded strings share one instance.
		return label.intern();
	}
	
	
}
