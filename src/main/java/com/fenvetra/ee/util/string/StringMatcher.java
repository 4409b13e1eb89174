package com.fenvetra.ee.util.string;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Literal splitting and replacing, and patterns that match sets of class names.
 */
public final class StringMatcher {

    private StringMatcher() {
    }

    /** Splits on a literal separator; an empty separator leaves the value whole. */
    public static String[] split(String value, String separator) {
        return StringUtils.split(value, separator).toArray(StringUtils.EMPTY_STRING_ARRAY);
    }

    /** Replaces each literal occurrence of target. */
    public static String replace(String value, String target, String replacement) {
        if (value == null || StringUtils.isEmpty(target)) {
            return value;
        }
        return value.replace(target, replacement == null ? "" : replacement);
    }

    /**
     * A pattern matching any of the names; a name ending in '*' matches each name that starts
     * with the rest. An empty set matches every name when it lists names to include, and none
     * when it lists names to exclude.
     */
    public static Pattern toPattern(Set<String> names, boolean include) {
        if (names == null || names.isEmpty()) {
            return Pattern.compile(include ? ".*" : "(?!)");
        }
        StringBuilder regex = new StringBuilder();
        for (String name : names) {
            if (regex.length() > 0) {
                regex.append('|');
            }
            String n = name.trim();
            if (n.endsWith("*")) {
                regex.append(Pattern.quote(n.substring(0, n.length() - 1))).append(".*");
            } else {
                regex.append(Pattern.quote(n));
            }
        }
        return Pattern.compile(regex.toString());
    }
}
