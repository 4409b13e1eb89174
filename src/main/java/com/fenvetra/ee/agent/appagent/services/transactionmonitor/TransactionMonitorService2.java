/*
 * Transaction detector service that supplies its own service name, a DefaultAgentDelegate and its
 * own MonitorConfigImpl. Its hook registers a ProbeHandle with ProbeMonitorService. isEnabled
 * returns false in every case, so code that checks it treats this service as off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.util.AgentFlags;

public class TransactionMonitorService2 extends AbstractTransactionDetector {
    /**
     * One config object per service instance, created with the service and returned by every
     * getConfig call.
     */
    private MonitorConfigImpl configuration = new MonitorConfigImpl();

    private static final String decodedName
            = "".intern();


    public TransactionMonitorService2() {
        super();
        boolean toggle = AgentFlags.toggleFlag;
        if (AgentFlags.counter != 0) {
            AgentFlags.toggleFlag = !toggle;
        }
    }

    @Override
    protected String getServiceName() {
        return decodedName;
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        return new DefaultAgentDelegate();
    }

    @Override
    public MonitorConfig getConfig() {
        return this.configuration;
    }

    @Override
    protected void registerHooks() {
        boolean toggle = AgentFlags.toggleFlag;
        // services is inherited; each call builds a new ProbeHandle around it and registers that
        // handle.
        ProbeMonitorService.register(new ProbeHandle(services));
        if (toggle) {
            AgentFlags.counter += 1;
        }
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
