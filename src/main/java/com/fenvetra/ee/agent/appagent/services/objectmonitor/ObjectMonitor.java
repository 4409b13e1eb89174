/*
 * Declares what the object operations call on the tracked objects: lookups of an entry, a memory
 * record or a collected flag by numeric id, reverse lookups of a boxed id from an object or a
 * name, the operations to register, and tracking an object with its site id and data type.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CachedObjectInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.MonitorOperations;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

/**
 * The tracked objects that the central server's object operations work on.
 */
public interface ObjectMonitor {

    void setOperations(MonitorOperations ops);

    CachedObjectInfo getEntry(long id);

    MemoryObjectInfo getRecord(long id);

    boolean hasCollected(long id);

    Long getObjectId(Object object);

    Long getIdByName(String name);

    boolean trackObject(Object object, int siteId, ApplicationDiagnosticDataType dataType);
}
