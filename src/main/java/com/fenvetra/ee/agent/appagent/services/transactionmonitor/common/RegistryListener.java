/*
 * Holds its four fields unchanged after construction, and equals and hashCode cover all of them,
 * so two transactions with the same name, type and component but different exit-point chains are
 * different keys. A null name or identity list matches only another null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.util.List;

/**
 * The key of a business transaction in the {@link BusinessTransactionRegistry}: its name, entry-point type and
 * component, and for a transaction named by its callers' exit points, those exit points.
 */
public class RegistryListener {

    private final String name;
    private final TransactionEntryPointType type;
    private final long componentId;
    /**
     * Null when the three-argument constructor is used. The list is stored as given, and both the
     * hash and equality follow its contents in order.
     */
    private final List<ExitPointEntry> identities;

    public RegistryListener(String name, TransactionEntryPointType type, long componentId) {
        this(name, type, componentId, null);
    }

    public RegistryListener(String name, TransactionEntryPointType type, long componentId,
                            List<ExitPointEntry> identities) {
        this.name = name;
        this.type = type;
        this.componentId = componentId;
        this.identities = identities;
    }

    public String getName() {
        return name;
    }

    public TransactionEntryPointType getType() {
        return type;
    }

    public long getComponentId() {
        return componentId;
    }

    public List<ExitPointEntry> getIdentities() {
        return identities;
    }

    public boolean equals(Object o) {
        if (!(o instanceof RegistryListener)) {
            return false;
        }
        RegistryListener other = (RegistryListener) o;
        // Each field is compared with a null check on its own side, so nulls never throw.
        return componentId == other.componentId && type == other.type
                && (name == null ? other.name == null : name.equals(other.name))
                && (identities == null ? other.identities == null : identities.equals(other.identities));
    }

    public int hashCode() {
        int result = name == null ? 0 : name.hashCode();
        result = 31 * result + (type == null ? 0 : type.hashCode());
        // Folds the long into an int by XOR of its high and low halves: a componentId of 1L << 32
        // contributes 1.
        result = 31 * result + (int) (componentId ^ (componentId >>> 32));
        // Each field is mixed in with the usual multiplier of 31, so the order of the fields
        // matters to the hash.
        return 31 * result + (identities == null ? 0 : identities.hashCode());
    }

    public String toString() {
        // The identities are left out when there are none.
        return name + " " + type + " " + componentId + (identities == null ? "" : " " + identities);
    }
}
