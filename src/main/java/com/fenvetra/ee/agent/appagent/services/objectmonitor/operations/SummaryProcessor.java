/*
 * Tracks summary and dump operations that wait on checks of monitored objects. submit queues each
 * operation under its operation id. The end of a memory check, the end of a collection check, or a
 * listing in updateTrackedIds completes the operation under that id and records SUCCESSFUL under
 * the operation's key. getStatuses hands out the recorded results and removes them, so each status
 * reaches one caller. stop drops queued operations and results, and submissions are turned away
 * until start is called again.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.memory.MemoryCalculator;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The content summary and dump operations of the tracked objects: each waits for the next memory or
 * collection check of its object, and succeeds with it.
 */
public class SummaryProcessor implements MonitorOperations {

    /**
     * Keyed by operation id, which the check callbacks pass as the object id; a second submit with
     * the same id replaces the earlier operation.
     */
    private final Map<Long, Operation> pending = new ConcurrentHashMap<Long, Operation>();
    /**
     * Keyed by the operation's key, not its id; filled by complete and emptied by getStatuses.
     */
    private final Map<Long, AppAgentOperationStatus> statuses = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    private volatile boolean stopped = false;

    public SummaryProcessor(ObjectMonitor objectMonitor, Scheduler scheduler, CommonServices commonServices) {
    }

    public void start() {
        stopped = false;
    }

    public void stop() {
        stopped = true;
        pending.clear();
        statuses.clear();
    }

    /** Queues an operation on the object that its operation id names. */
    public void submit(Operation operation) {
        if (!stopped) {
            pending.put(operation.getOperationId(), operation);
        }
    }

    /** The objects whose checks are done: their operations succeed. */
    public void updateTrackedIds(Collection<Long> ids) {
        for (Long id : ids) {
            complete(id);
        }
    }

    public Map<Long, AppAgentOperationStatus> getStatuses() {
        Map<Long, AppAgentOperationStatus> drained = new HashMap<Long, AppAgentOperationStatus>(statuses);
        // Removes only the keys present in the copy, so a status first recorded after the copy was
        // taken stays for the next call.
        statuses.keySet().removeAll(drained.keySet());
        return drained;
    }

    public void beginMemoryCheck(long id, MemoryCalculator calculator) {
    }

    public void endMemoryCheck(long id, long size, MemoryCalculator calculator) {
        complete(id);
    }

    public boolean checkCollectionSize(long id, int size, MemoryCalculator calculator) {
        // True only while an operation waits on that id; the size passed in is not compared with
        // anything.
        return pending.containsKey(id);
    }

    public void endCollectionCheck(long id, MemoryCalculator calculator) {
        complete(id);
    }

    private void complete(long id) {
        // remove is atomic on the concurrent map, so when two checks end for the same id only one
        // finds the operation and the other records nothing.
        Operation operation = pending.remove(id);
        if (operation != null) {
            statuses.put(operation.getKey(), AppAgentOperationStatus.SUCCESSFUL);
        }
    }
}
