/*
 * Finishes starting one agent node in the background. It takes the per-AgentId lock that
 * ProxyMultiNodeManager.startProxy created, loads the launcher with the manager's class path,
 * runtime directory and base node name, and then registers it in the manager's agent map. The
 * starting-map and lock entries for the node are cleared whether loading succeeds or throws, so a
 * later request for the same AgentId starts over. If no lock is found, the task only logs.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentId;
import com.fenvetra.ee.util.javaspecific.CleanupHook;

class NodeStartTask implements CleanupHook {

    /**
     * The launcher being started; its AgentId is the key for every map lookup in run.
     */
    MultiAgentLauncher node;
    final ProxyMultiNodeManager manager;
    
    NodeStartTask(ProxyMultiNodeManager manager, MultiAgentLauncher node) {
        this.manager = manager;
        this.node = node;
    }

    @Override
    public void run() {
        AgentId agentId = node.getAgentInfo();
        // This is the object startProxy put in the lock map, and startProxy holds it while it
        // schedules this task. Synchronizing on it makes the task wait until that request has
        // released it.
        Object reqLock = ProxyMultiNodeManager.mapOfStartNodeRequestLocks.get(agentId);
        if (reqLock != null) {
            synchronized (reqLock) {
                // Checked again under the lock so that a node already registered is not loaded a
                // second time.
                if (ProxyMultiNodeManager.agentsOf(manager).containsKey(agentId) == false) {
                    // The driver class path and entry class are applied only when both are set; if
                    // either is null, the launcher keeps its own values.
                    if (ProxyMultiNodeManager.appDriverClassPathOf(manager) != null && ProxyMultiNodeManager.driverClassNameOf(manager) != null) {
                        node.setClassPath(ProxyMultiNodeManager.appDriverClassPathOf(manager));
                        node.setEntryClassName(ProxyMultiNodeManager.driverClassNameOf(manager));
                    }
                    
                    try {
                        node.load(ProxyMultiNodeManager.classPathOf(manager), ProxyMultiNodeManager.agentRuntimeDirOf(manager),
                                ProxyMultiNodeManager.baseNodeNameOf(manager));
                    } catch (Exception e) {
                        // On failure nothing is put in the agent map, so the next startProxy for
                        // this AgentId schedules a fresh start.
                        ProxyMultiNodeManager.logger.error(decodedStrings[3], e);
                        return;
                    } finally {
                        // Runs on both the success and the failure path, so neither map keeps a
                        // stale entry for this AgentId.
                        ProxyMultiNodeManager.mapOfStartingAgents.remove(agentId);
                        ProxyMultiNodeManager.mapOfStartNodeRequestLocks.remove(agentId);
                        ProxyMultiNodeManager.logger.info(decodedStrings[1] + agentId.toString());
                    }
                    // Only after this put does startProxy take its retrieve-existing path for the
                    // AgentId.
                    ProxyMultiNodeManager.agentsOf(manager).put(agentId, node);

                    ProxyMultiNodeManager.logger.info(decodedStrings[0] + agentId.toString() + decodedStrings[5]);
                    // Advances the number the manager passes to the next MultiAgentLauncher it
                    // constructs.
                    ProxyMultiNodeManager.incrementNextAgentNum(manager);
                }
            }
        } else {
            ProxyMultiNodeManager.logger.info(decodedStrings[4] + agentId.toString() + decodedStrings[2]);
        }
    }
    
    // Decoded string constants
    private static final String[] decodedStrings;

    static {
        String[] strings = new String[6];
        strings[0] = decodeString("".toCharArray());
        strings[1] = decodeString("".toCharArray());
        strings[2] = decodeString("".toCharArray());
        strings[3] = decodeString("".toCharArray());
        strings[4] = decodeString("".toCharArray());
        strings[5] = decodeString("".toCharArray());
        decodedStrings = strings;
    }
    /**
     * XORs each char in place with a key that repeats every five positions, then interns the
     * result; the passed array is overwritten.
     */
    private static String decodeString(char[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] ^= (int) ((i % 5 == 0) ? 60 : (i % 5 == 1) ? 105 : (i % 5 == 2) ? 89 : (i % 5 == 3) ? 118 : 28);
        }
        return new String(arr).intern();
    }
}
