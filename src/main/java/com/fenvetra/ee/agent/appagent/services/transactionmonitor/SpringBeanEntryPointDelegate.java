/*
 * Runs the SPRING_BEAN entry point by handing all of its work to one TransactionMonitorManager
 * built on this service. configure passes the agent configuration to the manager. process starts
 * the manager with the agent context, the snapshot service, the current match-point config and the
 * service endpoints, and then starts monitoring. Match-point updates and clears reach the manager
 * only after isStarted() reports true. registerHooks registers a detector built on the shared
 * services.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;

/**
 * The SPRING_BEAN entry-point delegate: the {@link TransactionMonitorManager} installs the Spring bean rules,
 * and the {@link SpringBeanEntryPointDetector} detects the Spring bean transactions.
 */
public class SpringBeanEntryPointDelegate extends AbstractTransactionMonitorService {
    /**
     * The manager is given this service as it is constructed, so it exists before configure or
     * process can run.
     */
    private final TransactionMonitorManager monitorManager = new TransactionMonitorManager(this);
    /**
     * Returned by getConfig; nothing in this class writes to it after it is created.
     */
    private final MonitorConfigImpl configHolder = new MonitorConfigImpl();

    public SpringBeanEntryPointDelegate(TransactionMonitor transactionServices) {
        super(transactionServices);
    }

    @Override
    public void configure(AgentConfigData agentConfigData, IConfigManager configManager) {
        monitorManager.init(agentConfigData, configManager);
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        return new DefaultAgentDelegate();
    }

    public TransactionMonitorManager getManager() {
        return monitorManager;
    }

    @Override
    public MonitorConfig getConfig() {
        return configHolder;
    }

    @Override
    protected String getServiceName() {
        return TransactionEntryPointType.SPRING_BEAN.name();
    }

    @Override
    protected void process(AgentContext agentContext, SnapshotService snapshotService) {
        // The manager is started with the current match-point config and endpoints first, and
        // monitoring begins only after that, on the same manager.
        monitorManager.start(agentContext, snapshotService, getMatchPointConfig(), getServiceEndpoints());
        monitorManager.startMonitoring();
    }

    @Override
    public void applyMatchPoint(TransactionMatchPointConfig transactionMatchPointConfig) {
        // Before start, an update is ignored here rather than kept; process later hands the
        // manager getMatchPointConfig() instead.
        if (isStarted()) {
            monitorManager.updateMatchPointConfig(transactionMatchPointConfig);
        }
    }

    @Override
    public void clearMatchPoint() {
        if (isStarted()) {
            // The config is set to null and then refreshed, so the manager reapplies its config
            // without a match point; the Struts delegate only nulls it.
            monitorManager.setMatchPointConfig(null);
            monitorManager.refreshConfig();
        }
    }

    @Override
    protected void registerHooks() {
        register(new SpringBeanEntryPointDetector(this.services));
    }

    /**
     * Does nothing, so the manager is not stopped here.
     */
    @Override
    public void stop() {
    }
}
