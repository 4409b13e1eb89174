/*
 * Holds one timestamp and one collection of asynchronous-transaction rules, both fixed at
 * construction. The collection is kept as the same object that was passed in, so the caller can
 * still change its contents.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;

import java.util.Collection;

/**
 * The asynchronous-transaction rules of a config poll's answer, as of their timestamp.
 */
public class AsyncTransactionConfigs {
    private final long timestamp;
    private final Collection<AsyncTransactionConfig> asyncTransactionConfigs;

    public AsyncTransactionConfigs(long timestamp, Collection<AsyncTransactionConfig> asyncTransactionConfigs) {
        this.timestamp = timestamp;
        this.asyncTransactionConfigs = asyncTransactionConfigs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Collection<AsyncTransactionConfig> getAsyncTransactionConfigs() {
        return asyncTransactionConfigs;
    }
}
