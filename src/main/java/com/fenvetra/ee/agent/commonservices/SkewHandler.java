package com.fenvetra.ee.agent.commonservices;

/**
 * Converts this JVM's clock readings to the controller's clock, by the skew measured between the two.
 */
public interface SkewHandler {
    long toServerTime(long localTime);

    default long adjust(long localTime) {
        return toServerTime(localTime);
    }
}
