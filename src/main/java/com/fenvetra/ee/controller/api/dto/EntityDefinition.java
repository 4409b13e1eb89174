/*
 * Identifies a model entity by its type and numeric id; both can be set after construction.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.EntityType;

/** An entity of the controller's model (application, tier, node, business transaction...) by type and id. */
public class EntityDefinition {
    private long entityId;
    private EntityType entityType;

    public EntityDefinition() {
    }

    /**
     * Leaves the id at 0, as the no-argument form leaves both fields at their defaults; set the id
     * later with setEntityId.
     */
    public EntityDefinition(EntityType entityType) {
        this.entityType = entityType;
    }

    public EntityDefinition(EntityType entityType, long entityId) {
        this.entityType = entityType;
        this.entityId = entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * No getter for the type is shown, so only the id can be read back.
     */
    public long getEntityId() {
        return entityId;
    }
}
