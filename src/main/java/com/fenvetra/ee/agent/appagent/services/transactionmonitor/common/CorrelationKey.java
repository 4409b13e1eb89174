package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;

import java.util.List;

/**
 * Looks up a correlated transaction by the key the public API names it with. It equals the
 * {@link TransactionInfo} of that key (same key, no exit-point matches, no category), and hashes
 * as that one does.
 */
public class CorrelationKey implements SessionKey {

    private String key;
    private boolean resolved;

    public CorrelationKey(String key, boolean resolved) {
        setName(key, resolved);
    }

    public void setName(String key, boolean resolved) {
        this.key = key;
        this.resolved = resolved;
    }

    public String getKey() {
        return key;
    }

    public List<ExitPointEntry> getMatches() {
        return null;
    }

    public String getCategory() {
        return null;
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CorrelationKey) {
            String other = ((CorrelationKey) o).key;
            return key == null ? other == null : key.equals(other);
        }
        return o instanceof TransactionInfo && o.equals(this);
    }

    @Override
    public String toString() {
        return key;
    }
}
