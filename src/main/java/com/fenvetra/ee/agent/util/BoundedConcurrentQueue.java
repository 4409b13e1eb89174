package com.fenvetra.ee.agent.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A concurrent queue that holds at most a given number of elements; offering one more fails.
 * The names only label it.
 */
public class BoundedConcurrentQueue<E> extends LinkedBlockingQueue<E> {

    public BoundedConcurrentQueue(int capacity, String name, String description) {
        super(capacity);
    }
}
