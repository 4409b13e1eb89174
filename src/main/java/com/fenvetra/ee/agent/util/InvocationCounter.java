package com.fenvetra.ee.agent.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The values gathered from the invocations of a method, in order.
 */
public class InvocationCounter {

    private final List<Integer> values = new ArrayList<>();

    public synchronized void add(int value) {
        values.add(value);
    }

    public synchronized int size() {
        return values.size();
    }

    /** The first values, at most maxSamples of them, and how many more there were. */
    public synchronized String format(int maxSamples) {
        if (values.size() <= maxSamples) {
            return values.toString();
        }
        return values.subList(0, maxSamples) + " (+" + (values.size() - maxSamples) + ")";
    }
}
