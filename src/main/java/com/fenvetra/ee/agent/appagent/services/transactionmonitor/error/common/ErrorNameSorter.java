package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders the ignored-exception rules so that the longer, more specific ones are loaded first.
 */
public final class ErrorNameSorter {
    private static final Comparator<String> LONGEST_FIRST = new Comparator<String>() {
        public int compare(String first, String second) {
            return second.length() - first.length();
        }
    };

    private ErrorNameSorter() {
    }

    public static void sort(List<String> names) {
        Collections.sort(names, LONGEST_FIRST);
    }
}
