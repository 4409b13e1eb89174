/*
 * Holds a three-part version number as an int array, given as numbers or parsed from a dotted
 * string, and orders versions part by part from major down; equality and isAtLeast both rest on
 * compareTo.
 */
package com.fenvetra.ee.util.version;

/**
 * A dotted version number (major.minor.patch), as the controller reports it.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(int major, int minor, int patch) {
        this.parts = new int[] { major, minor, patch };
    }

    /** Parses "4.1.0"; missing or non-numeric parts count as 0. */
    public Version(String version) {
        this.parts = new int[3];
        String[] items = version == null ? new String[0] : version.trim().split("\\.");
        for (int i = 0; i < parts.length && i < items.length; i++) {
            // Keeps only the leading digits of a part, so "2rc1" gives 2, while "rc1" becomes
            // empty and so counts as 0.
            String digits = items[i].replaceAll("[^0-9].*$", "");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    public int compareTo(Version other) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != other.parts[i]) {
                // The first differing part decides, compared as numbers, so 4.10.0 comes after
                // 4.9.9.
                return Integer.compare(parts[i], other.parts[i]);
            }
        }
        return 0;
    }

    public boolean isAtLeast(Version other) {
        return compareTo(other) >= 0;
    }

    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(parts);
    }

    public String toString() {
        return parts[0] + "." + parts[1] + "." + parts[2];
    }
}
