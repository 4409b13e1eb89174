package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;

/**
 * A set of instrumentation rules that a monitor service configures, starts with the engine and
 * then applies.
 */
public interface RuleSet {

    void init(AgentConfigData agentConfigData, IConfigManager configManager);

    void start(AgentContext agentContext, SnapshotService snapshotService);

    void applyRules();
}
