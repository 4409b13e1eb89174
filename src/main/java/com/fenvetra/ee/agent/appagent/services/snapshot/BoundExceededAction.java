package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * What runs when one of the snapshot pools refuses a snapshot at its bound: it warns once, naming
 * the pool and the node.
 */
final class BoundExceededAction implements Runnable {

    private static final Logger logger = Logger.getLogger(BoundExceededAction.class.getName());

    private final String poolName;
    private final Map<String, String> agentInfo;
    private volatile boolean warned;

    BoundExceededAction(String poolName, Map<String, String> agentInfo, Scheduler scheduler, IConfigManager configManager,
                        SnapshotManager2 snapshotService) {
        this.poolName = poolName;
        this.agentInfo = agentInfo;
    }

    @Override
    public void run() {
        if (!warned) {
            warned = true;
            logger.warn("Snapshot pool " + poolName + " is full on " + agentInfo + ": further snapshots are dropped");
        }
    }
}
