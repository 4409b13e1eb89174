package com.fenvetra.ee.util.collections;

/**
 * Receives the elements of a collection to write them to a debug log.
 */
public interface ElementLogger {

    void logDebug(Object element);
}
