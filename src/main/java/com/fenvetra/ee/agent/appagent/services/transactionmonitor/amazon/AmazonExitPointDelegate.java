/*
 * Lifecycle service that feeds backend discoveries to the shared DiscoveryRegistry and runs a
 * queue discovery task. configure calls resolveIdentities on each discovery in the exit point
 * config, collects them and registers the list in one call. start builds a QueueDiscoveryTask from
 * the agent context, initializes it and schedules its refresh. The task lives only in
 * discoveryTask, and each start call replaces it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractLifecycleService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class AmazonExitPointDelegate extends AbstractLifecycleService {
    private static final Logger logger;
    private QueueDiscoveryTask discoveryTask;
    /**
     * Index 0 is the debug prefix used by configure, 1 the info message logged by start and 2 the
     * service name returned by getName.
     */
    private static final String[] strings = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    @Override
    public void configure(ExitPointConfig exitPoint, boolean waitUntilEffective) {
        boolean mixedMode = AgentFlags.reconfiguring;
        // Sized to the configured discovery count, since the loop adds at most one entry per
        // configured discovery.
        List<BackendDiscovery> newDiscoveries = new ArrayList<BackendDiscovery>(exitPoint.getBackendDiscoveries().size());
        if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + newDiscoveries + "");
        }
        for (BackendDiscovery discoveryConfig : exitPoint.getBackendDiscoveries()) {
            // Identities are resolved before the discovery is added, so the registry receives
            // discoveries whose identities are already resolved.
            discoveryConfig.resolveIdentities();
            newDiscoveries.add(discoveryConfig);
            if (mixedMode) {
                break;
            }
        }
        // The whole list goes to the registry in a single call, with waitUntilEffective passed
        // through unchanged.
        DiscoveryRegistry.getInstance().register(newDiscoveries, waitUntilEffective);
        if (AgentFlags.activeCount != 0) {
            AgentFlags.reconfiguring = !mixedMode;
        }
    }

    @Override
    public void start(AgentContext agentContext, SnapshotService snapshotService) {
        logger.info(strings[1]);
        this.discoveryTask = new QueueDiscoveryTask(agentContext);
        // The new task is initialized before its refresh is scheduled.
        this.discoveryTask.initialize();
        this.discoveryTask.scheduleRefresh();
    }

    @Override
    protected String getName() {
        return strings[2];
    }

    // First stage of the string decoding: flips a single-character literal.
    private static char[] toChars(String enc) {
        char[] chars = enc.toCharArray();
        // Only a one-character input is changed here. Longer input passes through untouched, so a
        // one-character value gets two XORs at index 0: 39 here, then 102 in decode.
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 39);
        }
        return chars;
    }

    // Second stage: XORs every character with a five-value rotating key.
    private static String decode(char[] chars) {
        int i = 0;
        int length = chars.length;
        while (length > i) {
            // The key depends on i % 5. Positions 0 to 4 use 102, 59, 56, 69 and 39, and the cycle
            // repeats, so index 7 uses 56.
            chars[i] = (char)(chars[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 39 : 69) : 56) : 59) : 102));
            i = ++i;
            length = length;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
