package com.fenvetra.ee.util.spi;

/**
 * A record that is part of a snapshot, such as a sampled call stack.
 */
public interface Snapshottable {
}
