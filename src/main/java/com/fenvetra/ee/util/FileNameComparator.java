package com.fenvetra.ee.util;

import java.util.Comparator;

/**
 * Orders file names alphabetically, ignoring case first.
 */
public class FileNameComparator implements Comparator<String> {

    public int compare(String a, String b) {
        int c = a.compareToIgnoreCase(b);
        return c != 0 ? c : a.compareTo(b);
    }
}
