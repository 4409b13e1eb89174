/*
 * Runs the STRUTS_ACTION entry point through one TransactionMonitorService5 that this delegate
 * owns. configure forwards the agent configuration to that service. process initializes it with
 * the agent context, the snapshot service, the match-point config and the endpoints, and then
 * applies its instrumentation. A match-point change is set and reapplied at once, but only once
 * the service is started. registerHooks registers a handler built on the shared services.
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
 * The STRUTS_ACTION entry-point delegate: installs the Struts action rules of {@link TransactionMonitorService5}
 * and detects Struts action transactions with the {@link StrutsActionTransactionHandler}.
 */
public class StrutsActionEntryPointDelegate extends AbstractTransactionMonitorService {
    /**
     * Built without arguments, unlike the Spring delegate's manager, which is given this service.
     */
    private final TransactionMonitorService5 monitorService = new TransactionMonitorService5();
    private final MonitorConfigImpl configHolder = new MonitorConfigImpl();

    public StrutsActionEntryPointDelegate(TransactionMonitor transactionServices) {
        super(transactionServices);
    }

    @Override
    public void configure(AgentConfigData agentConfigData, IConfigManager configManager) {
        monitorService.configure(agentConfigData, configManager);
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        return new DefaultAgentDelegate();
    }

    @Override
    public MonitorConfig getConfig() {
        return configHolder;
    }

    @Override
    protected String getServiceName() {
        return TransactionEntryPointType.STRUTS_ACTION.name();
    }

    @Override
    protected void process(AgentContext agentContext, SnapshotService snapshotService) {
        // The service must be initialized with the context and config before applyInstrumentation
        // runs on it.
        monitorService.initialize(agentContext, snapshotService, getMatchPointConfig(), getServiceEndpoints());
        monitorService.applyInstrumentation();
    }

    @Override
    public void applyMatchPoint(TransactionMatchPointConfig transactionMatchPointConfig) {
        if (isStarted()) {
            // The new config is set and the instrumentation applied again, so the change takes
            // effect now rather than at the next process.
            monitorService.setMatchPointConfig(transactionMatchPointConfig);
            monitorService.applyInstrumentation();
        }
    }

    @Override
    public void clearMatchPoint() {
        if (isStarted()) {
            // Only the config is nulled; unlike applyMatchPoint, no applyInstrumentation call
            // follows here.
            monitorService.setMatchPointConfig(null);
        }
    }

    @Override
    protected void registerHooks() {
        register(new StrutsActionTransactionHandler(this.services));
    }

    /**
     * Empty: the monitor service is not stopped or uninstrumented here.
     */
    @Override
    public void stop() {
    }
}
