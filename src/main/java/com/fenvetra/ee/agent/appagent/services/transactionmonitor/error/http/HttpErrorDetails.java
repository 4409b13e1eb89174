package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;

/**
 * An HTTP error status, with the count of each response body recorded for it; equal by status.
 */
public class HttpErrorDetails {
    private final int statusCode;
    private final BoundedMap<String, ConfigurationChangeEvent> bodyCounts = new BoundedMap<String, ConfigurationChangeEvent>();

    public HttpErrorDetails(int statusCode) {
        this.statusCode = statusCode;
    }

    public BoundedMap<String, ConfigurationChangeEvent> getBodyCounts() {
        return bodyCounts;
    }

    public boolean equals(Object o) {
        return o instanceof HttpErrorDetails && ((HttpErrorDetails) o).statusCode == statusCode;
    }

    public int hashCode() {
        return statusCode;
    }
}
