/*
 * Static string helpers for reading agent settings: null-safe tests, parsers that fall back to a
 * default, list splitting, joining and small formatters. Many named variants delegate to a core
 * method such as isEqual, parseBoolean, parseInt, parseLong or splitToList, so a change to one of
 * those reaches all of its aliases. List-valued settings go through split, then splitToList trims
 * items and drops blank ones, and the set and array forms build on that list.
 */
package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.Tokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * String tests, parsing with defaults, splitting of comma-separated settings and joining.
 */
public final class StringUtils {

    /**
     * Passed to toArray, which allocates a correctly sized array whenever the list is not empty.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /** The separator of list-valued settings. */
    private static final String LIST_SEPARATOR = ",";

    private StringUtils() {
    }

    // ----- tests

    public static boolean isEmpty(String s) {
        // Only null and "" count; a whitespace-only string such as "  " is not empty, unlike under
        // isBlank.
        return s == null || s.length() == 0;
    }

    /** The text in upper case (English rules), or null for null. */
    public static String upperCase(String s) {
        return s == null ? null : s.toUpperCase(Locale.ENGLISH);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // trim strips every char up to and including the space, so whitespace-only values are
        // blank.
        return s == null || s.trim().length() == 0;
    }

    public static boolean hasText(String s) {
        return !isBlank(s);
    }

    public static boolean isEqual(String a, String b) {
        // Two nulls are equal and null never equals a string; the alias methods below all come
        // down to this test.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean areEqual(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean equalsNullSafe(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean safeEquals(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean isSame(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean contentEquals(String a, CharSequence b) {
        // Compares by characters with any CharSequence, such as a StringBuilder holding the same
        // text.
        return a == null ? b == null : b != null && a.contentEquals(b);
    }

    // ----- defaults

    /** The value, or the default when the value is null or empty. */
    public static String valueOrDefault(String value, String defaultValue) {
        // An empty string also falls back to the default, whereas defaultIfNull keeps "".
        return isEmpty(value) ? defaultValue : value;
    }

    public static String defaultIfNull(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static String nullToDefault(String value, String defaultValue) {
        return valueOrDefault(value, defaultValue);
    }

    public static String trimValue(String value) {
        return value == null ? null : value.trim();
    }

    /** The trimmed value, with '/' separators turned into '.'. */
    public static String normalize(String value) {
        // For example " java/lang/String " becomes "java.lang.String".
        return value == null ? null : value.trim().replace('/', '.');
    }

    // ----- parsing

    public static boolean parseBoolean(String s, boolean defaultValue) {
        // Only "true" and "false", in any case and with surrounding blanks, are read; "yes" or "1"
        // give the default.
        if (isBlank(s)) {
            return defaultValue;
        }
        String t = s.trim();
        if (t.equalsIgnoreCase("true")) {
            return true;
        }
        if (t.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }

    public static boolean parseBoolean(String s) {
        return parseBoolean(s, false);
    }

    public static boolean toBoolean(String s, boolean defaultValue) {
        return parseBoolean(s, defaultValue);
    }

    public static boolean getBooleanValue(String s, boolean defaultValue) {
        return parseBoolean(s, defaultValue);
    }

    public static boolean parseBooleanOrDefault(String s, boolean defaultValue) {
        return parseBoolean(s, defaultValue);
    }

    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            // Trims first, so " 42 " gives 42; "", "4 2" or an overflowing "3000000000" throw
            // NumberFormatException and give the default.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Parses an int; throws NumberFormatException on a value that is not one. */
    public static int parseInt(String s) {
        // Unlike the defaulting overload, a null value throws NullPointerException here and an
        // invalid one NumberFormatException.
        return Integer.parseInt(s.trim());
    }

    public static int toInt(String s, int defaultValue) {
        return parseInt(s, defaultValue);
    }

    public static int toInt(String s) {
        return parseInt(s);
    }

    public static int getIntValue(String s, int defaultValue) {
        return parseInt(s, defaultValue);
    }

    public static int parseIntOr(String s, int defaultValue) {
        return parseInt(s, defaultValue);
    }

    public static int parseIntOrDefault(String s, int defaultValue) {
        return parseInt(s, defaultValue);
    }

    /** The value as a non-negative int, or -1 when it is missing, invalid or negative. */
    public static int parseNonNegativeInt(String s) {
        int v = parseInt(s, -1);
        // -1 stands for a missing, invalid or negative value alike, for example "-5" and "abc"
        // both give -1.
        return v < 0 ? -1 : v;
    }

    public static long parseLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            // Same trimming and fallback rules as parseInt, over the long range.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long toLong(String s, long defaultValue) {
        return parseLong(s, defaultValue);
    }

    public static long parseLong(String s) {
        return Long.parseLong(s.trim());
    }

    public static double parseDouble(String s) {
        return Double.parseDouble(s.trim());
    }

    // ----- splitting

    /** Splits on a literal separator; an empty separator leaves the value whole. */
    public static List<String> split(String value, String separator) {
        List<String> parts = new ArrayList<>();
        if (value == null) {
            return parts;
        }
        if (isEmpty(separator)) {
            parts.add(value);
            return parts;
        }
        int start = 0;
        // Each separator ends a part, so empty parts are kept: "a,,b" gives [a, , b], and "a,"
        // gives [a, ] from the final substring after the last match.
        for (int i; (i = value.indexOf(separator, start)) >= 0; start = i + separator.length()) {
            parts.add(value.substring(start, i));
        }
        parts.add(value.substring(start));
        return parts;
    }

    /** The trimmed, non-empty items of a comma-separated value. */
    public static List<String> splitToList(String value) {
        List<String> items = new ArrayList<>();
        for (String s : split(value, LIST_SEPARATOR)) {
            // Blank items are dropped and the rest trimmed: " a , ,b " gives [a, b].
            if (s.trim().length() > 0) {
                items.add(s.trim());
            }
        }
        return items;
    }

    public static String[] split(String value) {
        return splitToList(value).toArray(EMPTY_STRING_ARRAY);
    }

    public static String[] splitTokens(String value) {
        return split(value);
    }

    public static List<String> splitList(String value) {
        return splitToList(value);
    }

    public static List<String> toList(String value) {
        return splitToList(value);
    }

    public static List<String> parseList(String value) {
        return splitToList(value);
    }

    public static List<String> splitValue(String value) {
        return splitToList(value);
    }

    public static List<String> splitCommaDelimited(String value) {
        return splitToList(value);
    }

    /** The items of a comma-separated value, or of the default when the value is empty. */
    public static List<String> splitOrDefault(String value, String defaultValue) {
        // A null default with a blank value gives an empty list, since split returns an empty list
        // for null.
        return splitToList(isBlank(value) ? defaultValue : value);
    }

    /** The ints of a comma-separated value; an item that is not an int stops the parse. */
    public static int[] parseIntArray(String value) {
        List<String> items = splitToList(value);
        int[] result = new int[items.size()];
        for (int i = 0; i < result.length; i++) {
            // The strict parseInt throws NumberFormatException, so one bad item means no array is
            // returned at all.
            result[i] = parseInt(items.get(i));
        }
        return result;
    }

    /** The ints of a value split on the separator, blank items left out. */
    public static List<Integer> parseIntegerList(String value, String separator) {
        List<Integer> result = new ArrayList<>();
        for (String s : split(value, separator)) {
            // Each non-blank item goes through the strict parseInt, which trims it: " 7" gives 7,
            // and a non-int throws.
            if (!isBlank(s)) {
                result.add(parseInt(s));
            }
        }
        return result;
    }

    public static Set<String> splitToSet(String value) {
        // The linked set drops repeats and keeps first-seen order: "b,a,b" gives [b, a].
        return new LinkedHashSet<>(splitToList(value));
    }

    public static Set<String> toSet(String value) {
        return splitToSet(value);
    }

    public static Tokenizer tokenize(String value, String separators) {
        return new Tokenizer(value, separators);
    }

    // ----- joining and formatting

    public static String join(Collection<?> items, char separator) {
        StringBuilder sb = new StringBuilder();
        // The separator goes only between items, so an empty collection gives "", and a null item
        // is appended as "null".
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    /** Joins the items from index start up to, not including, end. */
    public static String joinRange(List<String> items, int start, int end, char separator) {
        // subList throws IndexOutOfBoundsException when start or end lie outside the list or start
        // exceeds end.
        return join(items.subList(start, end), separator);
    }

    public static String join(Collection<?> items) {
        return join(items, ',');
    }

    public static String join(Object[] items) {
        // A null array joins to "", while arrayToString gives "null" for it.
        return items == null ? "" : join(Arrays.asList(items));
    }

    public static String join(long[] items) {
        return items == null ? "" : join(Arrays.stream(items).boxed().collect(java.util.stream.Collectors.toList()));
    }

    public static String arrayToString(Object[] items) {
        return items == null ? "null" : "[" + join(items) + "]";
    }

    public static String arrayToString(int[] items) {
        return Arrays.toString(items);
    }

    public static String toDisplayString(List<String> items) {
        return items == null ? "null" : "[" + join(items) + "]";
    }

    public static String truncate(String s, int maxLength) {
        return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    /** The value with each character other than a letter, digit, '_', '-' or '.' replaced. */
    public static String replaceInvalidChars(String value, char replacement) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // For example "my app:1" with '_' gives "my_app_1".
            sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : replacement);
        }
        return sb.toString();
    }

    public static String intToString(Integer value) {
        return value == null ? null : value.toString();
    }

    /** A count with thousands separators. */
    public static String format(long value) {
        // Grouping follows the default locale; in an English locale 1234567 gives "1,234,567".
        return String.format("%,d", value);
    }

    /** A byte count in B, KB, MB or GB. */
    public static String formatSize(long bytes) {
        String[] units = { "B", "KB", "MB", "GB" };
        double v = bytes;
        int u = 0;
        // Divides by 1024 until below 1024 or at GB: 1536 gives "1.5 KB". Larger values stay in
        // GB, so 5 TB shows as "5120.0 GB"; abs lets negative sizes scale too.
        while (Math.abs(v) >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        // Below 1024 the exact count is printed without decimals, e.g. "500 B".
        return u == 0 ? bytes + " B" : String.format("%.1f %s", v, units[u]);
    }

    /** Appends zeros until the builder is at least that long. */
    public static void appendPadding(StringBuilder sb, int length) {
        // Does nothing when the builder already has the length or more.
        while (sb.length() < length) {
            sb.append('0');
        }
    }

    public static int indexOf(StringBuilder sb, String s) {
        return sb.indexOf(s);
    }

    /** The first n characters of the builder. */
    public static String prefix(StringBuilder sb, int n) {
        return sb.substring(0, n);
    }

    public static String substring(StringBuilder sb, int end) {
        return sb.substring(0, end);
    }

    /** Index of the first '.' or '/' in an operation string, or -1. */
    public static int indexOfDelimiter(String s) {
        int dot = s.indexOf('.');
        int slash = s.indexOf('/');
        // Takes the smaller index of the two that are present: "a/b.c" gives 1; with neither
        // present, dot < 0 returns slash, which is -1.
        return dot < 0 ? slash : slash < 0 ? dot : Math.min(dot, slash);
    }

    /** The package of a class name, or "" for the default package. */
    public static String getPackageName(String className) {
        int i = className.lastIndexOf('.');
        // For example "java.lang.String" gives "java.lang", and "Foo" gives "".
        return i < 0 ? "" : className.substring(0, i);
    }

    /** The simple name after the last '.', or null when there is none. */
    public static String extractName(String qualifiedName) {
        if (isBlank(qualifiedName)) {
            return null;
        }
        // With no dot, lastIndexOf gives -1, so the whole trimmed name is kept; a trailing dot, as
        // in "a.b.", leaves "" and so null.
        String name = qualifiedName.trim().substring(qualifiedName.trim().lastIndexOf('.') + 1);
        return name.isEmpty() ? null : name;
    }

    public static String extractName(String qualifiedName, AgentLogger log) {
        String name = extractName(qualifiedName);
        // Logs only when the name is missing and a logger at debug level is given; a null logger
        // is allowed.
        if (name == null && log != null && log.isDebugEnabled()) {
            log.debug("No name in " + qualifiedName);
        }
        return name;
    }
}
