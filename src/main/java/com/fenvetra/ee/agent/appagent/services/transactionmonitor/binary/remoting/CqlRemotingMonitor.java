/*
 * Wires two remoting handlers into the transaction monitor. configure builds a
 * ThriftMonitorBootstrap and a CqlInstrumenter from the config manager. process gives both the
 * agent context, the snapshot service, the current match point and the service endpoints, then
 * installs them. Later config or endpoint changes reinstall both while the service is enabled.
 * configure must run before process, applyConfig or onEndpointsChanged, because the two handlers
 * stay null until then.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;


import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorConfigImpl;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.ConfigException;

import java.util.List;

public class CqlRemotingMonitor extends AbstractTransactionMonitorService {
	
	private static final String serviceName;

	// Decodes the obfuscated service name.
	static {
		char[] chars = "".toCharArray();
		// Each char is XORed with a key chosen by its index modulo five, so indexes 0, 5 and 10
		// share the first key and index 7 uses the third; the interned result is what
		// getServiceName returns.
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= 22;
				break;
			case 1:
				chars[i] ^= 4;
				break;
			case 2:
				chars[i] ^= 41;
				break;
			case 3:
				chars[i] ^= 35;
				break;
			default:
				chars[i] ^= 102;
			}
		}
		serviceName = new String(chars).intern();
	}
	
	private com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CqlInstrumenter cqlHandler;
	
	/**
	 * Both handlers are created in configure and are the same instances that process, applyConfig
	 * and onEndpointsChanged install again.
	 */
	private ThriftMonitorBootstrap sessionHandler;
	
    /**
     * Returned by getConfig; created once with the object and never replaced in this class.
     */
    private MonitorConfigImpl config = new MonitorConfigImpl();

    public CqlRemotingMonitor(TransactionMonitor service) {
        super(service);
    }

    @Override
    public void configure(AgentConfigData bootstrap, IConfigManager config) {
    	boolean flag = AgentFlags.stateFlag;
    	this.sessionHandler = new ThriftMonitorBootstrap(config);
    	this.cqlHandler = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CqlInstrumenter(config);
    	if (AgentFlags.toggleCount != 0) {
    		AgentFlags.stateFlag = !flag;
    	}
    }

    @Override
    protected String getServiceName() {
        return serviceName;
    }

    @Override
    protected AgentDelegate2 createDelegate() {
        return new DefaultAgentDelegate();
    }

    @Override
    public MonitorConfig getConfig() {
        return config;
    }

    @Override
    protected void registerHooks() {
        register(new RemotingEventListener(services));
    }

    @Override
    public void stop() {
    }

    @Override
    public void applyMatchPoint(TransactionMatchPointConfig matchPointConfig) {
        setMatchPointConfig(matchPointConfig);
    }

    @Override
    public void clearMatchPoint() {
        // Passing null clears the match point, so the next process run hands null to both
        // handlers.
        setMatchPointConfig(null);
    }
    
    @Override
    protected void process(AgentContext context, SnapshotService ss) {
        boolean debug = AgentFlags.stateFlag;
    	// Both handlers are initialized with the context and current settings before either one is
    	// installed; in each step the session bootstrap goes first.
    	sessionHandler.initialize(context, ss, getMatchPointConfig(), getServiceEndpoints());
    	cqlHandler.init(context, ss, getMatchPointConfig(), getServiceEndpoints());
    	sessionHandler.install();
    	cqlHandler.instrument();
        if (debug) {
            int c=AgentFlags.toggleCount;
            AgentFlags.toggleCount = ++c;     
        }
    }
    
    @Override
    public void applyConfig(TransactionConfig2 event) throws ConfigException {
        // The base class applies the event first so that isEnabled reflects the new config; a
        // disabled service leaves the handlers as they are.
        super.applyConfig(event);
        if (isEnabled()) {
        	sessionHandler.install();
        	cqlHandler.instrument();
        }
    }

	@Override
	public void onEndpointsChanged(List<ServiceEndpointDefinition> endpoints) {
		// The base class records the new endpoints before the handlers are reinstalled, and
		// nothing is reinstalled while the service is disabled.
		super.onEndpointsChanged(endpoints);

        if (isEnabled()) {
        	sessionHandler.install();
        	cqlHandler.instrument();
        }
	}
}
