package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;

import java.util.Collection;

/**
 * The business-transaction reporter (TransactionMonitorService3: the transaction definitions of the agent's
 * XML configuration, installed in either demarcation mode): the transaction monitor service configures,
 * attaches and refreshes it, hands it property overrides, and hands its configuration on
 * to the reporter of the other mode when the mode is switched; the business-transaction registry hands it
 * the names of the transactions it has reconciled with the controller.
 */
public interface TransactionReporter {

    void configure(AgentConfigData configData, IConfigManager configManager);

    void applyConfig(AgentConfigData configData);

    /** Installs the definitions of the configuration read last, with the engine of the running agent. */
    void attach(AgentContext engine, boolean enabled);

    /** Takes over the configuration of the reporter it replaces. */
    void initialize(TransactionConfig config, AgentContext engine);

    void servicePropertyChanged(String serviceName, String name, String value);

    void refresh();

    void stop();

    TransactionConfig getConfig();

    void reportTransactions(Collection<String> transactionNames);
}
