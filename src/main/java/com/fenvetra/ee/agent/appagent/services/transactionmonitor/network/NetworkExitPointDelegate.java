/*
 * Forwards each lifecycle and enable call, with its arguments, straight to one socket rule applier
 * and adds no logic of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;

/**
 * The NETWORK exit delegate: hands each lifecycle step to the socket rule applier.
 */
public class NetworkExitPointDelegate implements TransactionMonitorComponent {
    /**
     * Fetched once when the delegate is built; every method below acts on this same applier.
     */
    private final SocketRuleApplier applier = SocketRuleApplier.getInstance();

    public void init(AgentConfigData configData, IConfigManager configManager) {
        applier.init(configData, configManager);
    }

    public void configure(ExitPointConfig config, boolean reconfigure) {
        applier.configure(config, reconfigure);
    }

    /**
     * Starting and stopping are done by the applier; the delegate keeps no state to undo.
     */
    public void start(AgentContext agentContext, SnapshotService snapshotService) {
        applier.start(agentContext, snapshotService);
    }

    public void stop() {
        applier.stop();
    }

    public void setEnabled(boolean enabled) {
        applier.setEnabled(enabled);
    }

    /**
     * The enabled flag lives in the applier, so it reflects setEnabled calls made through any
     * holder of that applier.
     */
    public boolean isEnabled() {
        return applier.isEnabled();
    }
}
