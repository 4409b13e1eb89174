/*
 * Lifecycle contract for a transaction-monitor part: init receives agent config and the config
 * manager, and configure applies exit-point config with a flag marking reconfiguration. start
 * receives the agent context and snapshot service, stop ends the part, and setEnabled and
 * isEnabled toggle and report its state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;

public interface TransactionMonitorComponent {
    public void init(AgentConfigData configData, IConfigManager configManager);

    public void configure(ExitPointConfig config, boolean reconfigure);

    public void start(AgentContext agentContext, SnapshotService snapshotService);

    public void stop();

    public void setEnabled(boolean enabled);

    public boolean isEnabled();
}
