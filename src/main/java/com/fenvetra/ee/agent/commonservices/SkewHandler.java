package com.fenvetra.ee.agent.commonservices;

/**
 * Converts this JVM's clock readings to the controller's clock, by the skew measured between the two.
 */
public interface SkewHandler {
    long toServerTime(long localTime);

    default long adjust(long localTime) {
        return toServerTime(localTime);
    }

    /** @return the skew now between the controller's clock and this JVM's */
    default ClockSkew getSkew() {
        long now = System.currentTimeMillis();
        return new ClockSkew(toServerTime(now) - now);
    }

    default ClockSkew getClockSkew() {
        return getSkew();
    }
}
