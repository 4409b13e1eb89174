package com.fenvetra.ee.util.collections;

import java.util.ArrayDeque;

/**
 * The stack of service endpoints that a transaction has entered, the innermost on top.
 */
public class EndpointQueue extends ArrayDeque<Object> {
}
