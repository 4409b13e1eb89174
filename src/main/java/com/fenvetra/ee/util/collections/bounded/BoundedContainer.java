package com.fenvetra.ee.util.collections.bounded;

/**
 * A collection whose bound can be changed at runtime.
 */
public interface BoundedContainer {

    int getCapacity();

    void setCapacity(int capacity);
}
