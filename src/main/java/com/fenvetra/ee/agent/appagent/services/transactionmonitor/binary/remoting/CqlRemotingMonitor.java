package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;


import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.ServiceAdapter;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.BootstrapData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractServiceMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigChangeEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorConfigImpl;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;

import java.util.List;

public class CqlRemotingMonitor extends AbstractServiceMonitor {
	
	private static final String serviceName;

	// Decodes the obfuscated service name.
	static {
		char[] chars = "".toCharArray();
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
	
	private ThriftMonitorBootstrap sessionHandler;
	
    private MonitorConfigImpl config = new MonitorConfigImpl();

    public CqlRemotingMonitor(TransactionMonitorService service) {
        super(service);
    }

    @Override
    public void initialize(BootstrapData bootstrap, IConfigManager config) {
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
    protected AgentDelegate2 createCollector() {
        return new DefaultAgentDelegate();
    }

    @Override
    public MonitorConfig getConfig() {
        return config;
    }

    @Override
    protected void registerListeners() {
        RemotingListeners.register(new RemotingEventListener(monitorService));
    }

    @Override
    public void stop() {
    }
    
    @Override
    public void onTransaction(AgentContext context, SnapshotManager ss) {
        boolean debug = AgentFlags.stateFlag;
    	sessionHandler.initialize(context, ss, getMatchPointConfig(), getMonitorConfig());
    	cqlHandler.init(context, ss, getMatchPointConfig(), getMonitorConfig());
    	sessionHandler.install();
    	cqlHandler.instrument();
        if (debug) {
            int c=AgentFlags.toggleCount;
            AgentFlags.toggleCount = ++c;     
        }
    }
    
    @Override
    public void onConfigChange(ConfigChangeEvent event) throws TransactionMonitorException {
        super.onConfigChange(event);
        if (isEnabled()) {
        	sessionHandler.install();
        	cqlHandler.instrument();
        }
    }

	@Override
	public void onEndpointsChanged(List<ServiceEndpointDefinition> endpoints) {
		super.onEndpointsChanged(endpoints);

        if (isEnabled()) {
        	sessionHandler.install();
        	cqlHandler.instrument();
        }
	}
}
