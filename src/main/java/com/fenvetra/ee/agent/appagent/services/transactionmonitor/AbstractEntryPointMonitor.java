package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * The handler of an entry-point type whose transactions an agent of another language detects and hands
 * on through the proxy. It installs no interceptors in this virtual machine: it keeps the type's
 * transaction definitions and service-endpoint rules, which the proxy reads for its agents.
 */
public abstract class AbstractEntryPointMonitor extends AbstractTransactionMonitorService {

    private final BusinessTransactionType businessTransactionType;
    private final TransactionEntryPointType entryPointType;
    private final MonitorConfig config = new MonitorConfigImpl();

    protected AbstractEntryPointMonitor(BusinessTransactionType businessTransactionType,
                                        TransactionEntryPointType entryPointType) {
        this.businessTransactionType = businessTransactionType;
        this.entryPointType = entryPointType;
    }

    /** The name of the element that holds this type's definitions in the XML configuration. */
    protected abstract String getName();

    protected String getServiceName() {
        return getName();
    }

    public BusinessTransactionType getBusinessTransactionType() {
        return businessTransactionType;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public MonitorConfig getConfig() {
        return config;
    }

    public void configure(AgentConfigData configData, IConfigManager configManager) {
    }

    protected void registerHooks() {
    }

    protected void process(AgentContext agentContext, SnapshotService snapshotService) {
    }

    public void applyMatchPoint(TransactionMatchPointConfig matchPointConfig) {
        setMatchPointConfig(matchPointConfig);
        publishConfig();
    }

    public void clearMatchPoint() {
        setMatchPointConfig(null);
        publishConfig();
    }

    public void stop() {
    }
}
