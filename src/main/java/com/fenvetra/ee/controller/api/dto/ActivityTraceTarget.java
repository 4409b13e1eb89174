/*
 * Identifies one object whose accesses are traced by its access kind, object id, name and
 * operation id. All four fields are final and are set only by the constructors, so instances act
 * as fixed values that work as hash keys.
 */
package com.fenvetra.ee.controller.api.dto;

import java.util.Objects;

/** An object whose accesses are traced by an object-monitor operation. */
public class ActivityTraceTarget {
    private final ActivityTraceTargetType type;
    private final long objectId;
    private final String name;
    private final long operationId;

    /**
     * Builds a target from the enum constant's exact name and leaves both ids at 0. An unknown or
     * differently cased name makes valueOf throw IllegalArgumentException, and a null name throws
     * NullPointerException.
     */
    public ActivityTraceTarget(String type, String name) {
        this(ActivityTraceTargetType.valueOf(type), 0L, name, 0L);
    }

    public ActivityTraceTarget(ActivityTraceTargetType type, long objectId, String name, long operationId) {
        this.type = type;
        this.objectId = objectId;
        this.name = name;
        this.operationId = operationId;
    }

    public long getObjectId() {
        return objectId;
    }

    public long getOperationId() {
        return operationId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ActivityTraceTarget)) {
            return false;
        }
        ActivityTraceTarget other = (ActivityTraceTarget) o;
        // All four fields must match, with the name compared null-safely. hashCode hashes the same
        // four fields, so equal targets always fall in the same bucket.
        return type == other.type && objectId == other.objectId && operationId == other.operationId
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, objectId, name, operationId);
    }
}
