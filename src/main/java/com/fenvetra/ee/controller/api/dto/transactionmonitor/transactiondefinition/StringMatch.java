/*
 * Holds a pattern, a comparison type and an inverse flag, and tests strings against them.
 * matchString guards against null, calls matches for the raw comparison and then flips the result
 * when inverse is set. matches reads in-list entries through getInList, and for wildcard matching
 * it compiles a regex once and caches it. setMatchPattern clears that cache.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import java.util.regex.Pattern;

/** A string condition: a pattern, the way it is compared, and whether the result is negated. */
public class StringMatch {
    /**
     * A shared instance: every non-null string starts with the empty string, so it matches any
     * non-null value while inverse stays false.
     */
    public static final StringMatch ALWAYS_MATCH = new StringMatch(StringMatchType.STARTSWITH, "");

    private StringMatchType matchType;
    private String matchPattern;
    private boolean inverse;
    private Pattern regex;

    public StringMatch(StringMatchType matchType, String matchPattern) {
        this.matchType = matchType;
        this.matchPattern = matchPattern;
    }

    public StringMatch(String matchType, String matchPattern) {
        this(StringMatchType.valueOf(matchType), matchPattern);
    }

    public StringMatchType getMatchType() {
        return matchType;
    }

    public String getMatchPattern() {
        return matchPattern;
    }

    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
        // Clearing the cache makes the next wildcard match compile the new pattern instead of
        // reusing the old one.
        this.regex = null;
    }

    public String getExtendedMatchPattern() {
        return matchPattern;
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    /** The entries of an in-list pattern: comma-separated, trimmed. */
    public String[] getInList() {
        if (matchPattern == null || matchPattern.trim().isEmpty()) {
            return new String[0];
        }
        // String.split drops trailing empty strings but keeps inner ones, so "a, b," gives
        // ["a","b"] after trimming, while "a,,b" gives ["a","","b"].
        String[] items = matchPattern.split(",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    /** Whether the value matches the pattern by the match type, negated when the match is inverse. */
    public boolean matchString(String value) {
        if (value == null || matchType == null) {
            return false;
        }
        // The inequality acts as XOR: with inverse true, CONTAINS "foo" on "barfoo" gives true !=
        // true, so false. A null value has already returned false, whatever the inverse flag.
        return matches(value) != inverse;
    }

    private boolean matches(String value) {
        String pattern = matchPattern == null ? "" : matchPattern;
        switch (matchType) {
            case EQUALS:
                return value.equals(pattern);
            case STARTSWITH:
                return value.startsWith(pattern);
            case ENDSWITH:
                return value.endsWith(pattern);
            case CONTAINS:
                return value.contains(pattern);
            case INLIST:
                for (String item : getInList()) {
                    if (item.equals(value)) {
                        return true;
                    }
                }
                return false;
            case IS_NOT_EMPTY:
                return !value.isEmpty();
            case WILDCARD_MATCH:
                // Pattern.compile throws PatternSyntaxException for an invalid pattern, which
                // propagates out of matchString. matcher().matches() requires the whole value to
                // match, not just part of it.
                if (regex == null) {
                    regex = Pattern.compile(pattern);
                }
                return regex.matcher(value).matches();
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return (inverse ? "NOT " : "") + matchType + " " + matchPattern;
    }
}
