package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitored collections' settings that the controller's operations change (the modification
 * tracked for each collection), the statuses of those operations until they are reported, and the
 * limits of collection monitoring.
 */
public class CollectionsRegistry {
    public static final int DEFAULT_COLLECTION_ID = -1;
    public static final int DEFAULT_MODIFICATION_ID = -1;
    public static volatile int maxLimit = 1000;
    public static volatile int criticalThreshold = 90;
    public static volatile int warningThreshold = 75;

    private static final CollectionsRegistry instance = new CollectionsRegistry();

    private final Map<Integer, Integer> modifications = new ConcurrentHashMap<Integer, Integer>();
    private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();

    public static CollectionsRegistry getInstance() {
        return instance;
    }

    /**
     * Sets the modification tracked for the collection; an operation's id, when given, is reported
     * with its status.
     */
    public void update(Long operationId, int collectionId, int modificationId, boolean enabled) {
        if (enabled) {
            modifications.put(collectionId, modificationId);
        } else {
            modifications.remove(collectionId);
        }
        if (operationId != null) {
            statuses.put(operationId, AppAgentOperationStatus.SUCCESSFUL);
        }
    }

    /** The statuses of the operations handled since the last call. */
    public Map<Long, AppAgentOperationStatus> getStatuses() {
        Map<Long, AppAgentOperationStatus> drained = new HashMap<Long, AppAgentOperationStatus>(statuses);
        statuses.keySet().removeAll(drained.keySet());
        return drained;
    }

    public void reset() {
        modifications.clear();
    }

    public void clear() {
        reset();
        statuses.clear();
    }
}
