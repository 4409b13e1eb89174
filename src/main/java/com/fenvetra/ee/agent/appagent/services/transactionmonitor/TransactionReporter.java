package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;

import java.util.Collection;

/**
 * The business-transaction reporter of one demarcation mode (segment or classic): the transaction monitor
 * service configures, attaches and starts it, hands it property overrides, and hands its configuration on
 * to the reporter of the other mode when the mode is switched; the business-transaction registry hands it
 * the names of the transactions it has reconciled with the controller.
 */
public interface TransactionReporter {

    void configure(AgentConfigData configData, IConfigManager configManager);

    void applyConfig(AgentConfigData configData);

    void attach(BciEngineService engine, boolean segmented);

    /** Takes over the configuration of the reporter it replaces. */
    void initialize(TransactionConfig config, BciEngineService engine);

    void setProperty(String serviceName, String name, String value);

    void start();

    void stop();

    TransactionConfig getConfig();

    void reportTransactions(Collection<String> transactionNames);
}
