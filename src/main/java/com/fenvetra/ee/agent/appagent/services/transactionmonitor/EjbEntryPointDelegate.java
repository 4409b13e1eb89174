/*
 * Runs EJB transaction monitoring by driving two collaborators, a TransactionMonitorService4 and a
 * set of RMI rules, from the lifecycle callbacks of AbstractTransactionMonitorService. configure
 * passes the agent configuration to both. process then initializes and instruments the RMI rules
 * before starting the monitor service, giving each the current match-point config and service
 * endpoints, and ends with a refresh. Later config, endpoint and match-point changes reach the
 * monitor service only once isStarted() is true. Four of the five change handlers follow the
 * update with refresh(); clearMatchPoint sets the match point to null without one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.ConfigException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.TransactionMonitorRmiRules;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class EjbEntryPointDelegate extends AbstractTransactionMonitorService {

    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private final TransactionMonitorService4 monitorService;
    private final TransactionMonitorRmiRules rmiRules;
    /**
     * The object that getConfig() returns; created in the constructor.
     */
    private MonitorConfigImpl configHolder;
    /**
     * Index 0 is the message logged when process() begins, index 1 the name returned by
     * getServiceName().
     */
    private static final String[] strings = {decode(toChars("")), decode(toChars(""))};

    public EjbEntryPointDelegate(TransactionMonitor transactionServices) {
        super(transactionServices);
        this.configHolder = new MonitorConfigImpl();
        this.monitorService = new TransactionMonitorService4();
        this.rmiRules = new TransactionMonitorRmiRules();
    }

    @Override
    public void configure(AgentConfigData agentConfigData, IConfigManager configManager) {
    	// Both collaborators are configured from the same agent data and config manager, the
    	// monitor service first.
    	this.monitorService.configure(agentConfigData, configManager);
        this.rmiRules.configure(agentConfigData, configManager);
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        return new DefaultAgentDelegate();
    }

    @Override
    public MonitorConfig getConfig() {
        return this.configHolder;
    }

    @Override
    protected String getServiceName() {
        return strings[1];
    }

    @Override
    protected void process(AgentContext agentContext, SnapshotService snapshotService) {
        logger.info(strings[0]);
        // The RMI rules are initialized and instrumented before the monitor service starts. Both
        // read the match-point config and endpoints that the base class holds at this moment.
        this.rmiRules.initialize(agentContext, snapshotService, getMatchPointConfig(), getServiceEndpoints());
        this.rmiRules.instrument();
        this.monitorService.start(agentContext, snapshotService, getMatchPointConfig(), getServiceEndpoints());
        this.monitorService.refresh();
    }

    @Override
    public void applyConfig(TransactionConfig2 transactionConfig) throws ConfigException {
        // The base class takes the new config first; only then is getMatchPointConfig() read and
        // pushed. Before start nothing is pushed, since process() reads the current values when it
        // runs.
        super.applyConfig(transactionConfig);
        if (isStarted()) {
            this.monitorService.setMatchPointConfig(getMatchPointConfig());
            this.monitorService.refresh();
        }
    }

    @Override
    public void onEndpointsChanged(List<ServiceEndpointDefinition> serviceEndpoints) {
        // The base class updates its endpoint state first; once started, the monitor service
        // receives the list from getServiceEndpoints() and refreshes.
        super.onEndpointsChanged(serviceEndpoints);
        if (isStarted()) {
            this.monitorService.setServiceEndpoints(getServiceEndpoints());
            this.monitorService.refresh();
        }
    }

    @Override
    public void onMatchConfigsChanged(final List<ServiceEndpointMatchConfig> serviceEndpointConfigs) {
        // After a match-config change, the monitor service receives the endpoints again, read
        // through getServiceEndpoints(), rather than the match configs themselves.
        super.onMatchConfigsChanged(serviceEndpointConfigs);
        if (isStarted()) {
            this.monitorService.setServiceEndpoints(getServiceEndpoints());
            this.monitorService.refresh();
        }
    }

    @Override
    public void applyMatchPoint(final TransactionMatchPointConfig transactionMatchPointConfig) {
        // The given match point goes straight to the monitor service without passing through the
        // base class; before start the call has no effect.
        if (isStarted()) {
            this.monitorService.setMatchPointConfig(transactionMatchPointConfig);
            this.monitorService.refresh();
        }
    }

    @Override
    public void clearMatchPoint() {
        if (isStarted()) {
            // Unlike the other handlers, no refresh follows the cleared match point.
            this.monitorService.setMatchPointConfig((TransactionMatchPointConfig) null);
        }
    }

    @Override
    protected void registerHooks() {
        // The EJB detector is built over the transaction services held by the base class.
        register(new EjbTransactionDetector2(this.services));
    }

    @Override
    public void stop() {
        // Stopping is not supported; any call throws.
        throw new UnsupportedOperationException();
    }

    private static char[] toChars(String s) {
        // Works on a fresh array from toCharArray, so decode can overwrite it in place. A
        // single-character input gets an extra XOR with 22 before decode runs.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 22);
        }
        return chars;
    }
    
    private static String decode(char[] chars) {
        for (int i = 0, x = chars.length; i < x; i++) {
            // XORs each char with a key chosen by its position modulo 5: positions 0 to 4 use 96,
            // 85, 6, 14 and 22, then the pattern repeats, so position 7 uses 6. The result is
            // interned, so equal results share one String instance.
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 96 : i % 5 == 1 ? 85 : i % 5 == 2 ? 6 : i % 5 == 3 ? 14 : 22));
        }
        return new String(chars).intern();
    }
}
