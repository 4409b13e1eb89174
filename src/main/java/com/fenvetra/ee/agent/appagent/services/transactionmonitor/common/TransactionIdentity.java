/*
 * Identifies a business transaction by its id together with its list of caller exit points,
 * compared by value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;

import java.util.List;

/**
 * A registered business transaction named by the exit points of its callers: its id and those exit points.
 */
public class TransactionIdentity {

    private final long id;
    private final List<ExitPointEntry> identities;

    public TransactionIdentity(long id, List<ExitPointEntry> identities) {
        this.id = id;
        this.identities = identities;
    }

    public boolean equals(Object o) {
        if (!(o instanceof TransactionIdentity)) {
            return false;
        }
        TransactionIdentity other = (TransactionIdentity) o;
        // Two identities are equal only when both the ids and the lists are equal; a null list
        // matches only another null list.
        return id == other.id && (identities == null ? other.identities == null : identities.equals(other.identities));
    }

    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its two halves, then mixes in the list's hash
        // (0 when null), which keeps it consistent with equals.
        return 31 * (int) (id ^ (id >>> 32)) + (identities == null ? 0 : identities.hashCode());
    }

    public String toString() {
        return id + " " + identities;
    }
}
