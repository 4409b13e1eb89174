/*
 * Holds the transaction limits attached to a binding; only the sample and queue limits are given
 * at construction, the rest through setters.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * The transaction limits that travel with a binding to its interceptor.
 */
public class TransactionSettingsHolder {
    private int sampleLimit;
    private int queueLimit;
    /**
     * The size, time, SQL length and node limits are not set by the constructor, so they stay 0
     * until their setters are called.
     */
    private int sizeLimit;
    private int timeLimit;
    private int maxSqlLength;
    private int maxNodes;

    public TransactionSettingsHolder(int sampleLimit, int queueLimit) {
        this.sampleLimit = sampleLimit;
        this.queueLimit = queueLimit;
    }

    public void setSampleLimit(int sampleLimit) {
        this.sampleLimit = sampleLimit;
    }

    public void setQueueLimit(int queueLimit) {
        this.queueLimit = queueLimit;
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setMaxSqlLength(int maxSqlLength) {
        this.maxSqlLength = maxSqlLength;
    }

    public void setMaxNodes(int maxNodes) {
        this.maxNodes = maxNodes;
    }
}
