package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.EntityType;

/** TODO */
public class EntityDefinition {
    private long entityId;
    private EntityType entityType;

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }
}
