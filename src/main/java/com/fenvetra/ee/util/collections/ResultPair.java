package com.fenvetra.ee.util.collections;

import java.util.List;
import java.util.Map;

/**
 * The answer of a registration with the controller: the ids it resolved, by name, and the names
 * it chose to ignore.
 */
public class ResultPair {

    private final Map<String, Long> first;
    private final List<String> second;

    public ResultPair(Map<String, Long> first, List<String> second) {
        this.first = first;
        this.second = second;
    }

    public Map<String, Long> getFirst() {
        return first;
    }

    public List<String> getSecond() {
        return second;
    }
}
