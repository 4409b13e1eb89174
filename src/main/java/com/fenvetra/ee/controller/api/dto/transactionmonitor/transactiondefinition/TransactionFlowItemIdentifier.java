/*
 * Stores an entity definition, a component id, a boolean component flag and an unresolved backend
 * call id. The entity comes only through the constructor and the other three only through setters.
 * Ids left unset stay 0, and the no-argument constructor leaves the entity null.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.EntityDefinition;

/** The target of an exit call in the transaction flow: a tier or an unresolved backend. */
public class TransactionFlowItemIdentifier {
    private EntityDefinition entity;
    private long componentId;
    private boolean componentIdentifier;
    private long unresolvedBackendCallId;

    public TransactionFlowItemIdentifier() {
    }

    public TransactionFlowItemIdentifier(EntityDefinition entity) {
        this.entity = entity;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public void setComponentIdentifier(boolean componentIdentifier) {
        this.componentIdentifier = componentIdentifier;
    }

    public void setUnresolvedBackendCallId(long unresolvedBackendCallId) {
        this.unresolvedBackendCallId = unresolvedBackendCallId;
    }
}
