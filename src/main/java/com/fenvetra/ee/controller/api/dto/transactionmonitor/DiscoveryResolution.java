package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The resolution hint of business-transaction discovery, as the configuration gives it. */
public class DiscoveryResolution {
    private final String value;

    private DiscoveryResolution(String value) {
        this.value = value;
    }

    public static DiscoveryResolution fromString(String value) {
        return new DiscoveryResolution(value.trim());
    }

    @Override
    public String toString() {
        return value;
    }
}
