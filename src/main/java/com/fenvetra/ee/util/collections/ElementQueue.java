package com.fenvetra.ee.util.collections;

import java.util.ArrayList;

/**
 * The elements of a call or allocation graph in the order they were built, roots first, each
 * reachable by its index.
 */
public class ElementQueue<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;
}
