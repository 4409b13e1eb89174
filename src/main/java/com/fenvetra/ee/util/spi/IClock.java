package com.fenvetra.ee.util.spi;

/**
 * A source of the current time in milliseconds.
 */
public interface IClock {

    long currentTime();
}
