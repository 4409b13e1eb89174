package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;


import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.util.ConfigException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorConfigImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsNamingConfig;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.List;

public class WebServicesTransactionMonitorService extends AbstractTransactionMonitorService {
    private WebServicesMonitor webServiceRegistry;
    private WebServicePropertyHolder webServiceDiscovery;
    private MonitorConfig config = new MonitorConfigImpl();

    private static final String typeName;

    static
    {
        char[] buf = "".toCharArray();
        for (int i = 0, len = buf.length; i < len; i++)
        {
            char c  = buf[i];
            switch(i % 5)
            {
                case 0 : c ^= '\r'; break;
                case 1 : c ^= '\u0005'; break;
                case 2 : c ^= 'o'; break;
                case 3 : c ^= 'a'; break;
                default : c ^= '\u0010'; break;
            }
            buf[i] = c;
        }

        typeName = new String(buf).intern();
    }

    public WebServicesTransactionMonitorService(TransactionMonitor transMonitor) {
    	super(transMonitor);
    	webServiceRegistry = new WebServicesMonitor();
    }
    
    @Override
    protected String getServiceName() {
        return typeName;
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
    	register(new ServiceEndpointRegistration(services, webServiceDiscovery));
    }
 
    @Override
    public void applyConfig(TransactionConfig2 configWrapper) throws ConfigException {
    	super.applyConfig(configWrapper);
    	if (isStarted()) {
    		webServiceRegistry.setMatchPointConfig(getMatchPointConfig());
    		webServiceRegistry.start();
    	}
    }
    
    @Override
    public void onEndpointsChanged(List<ServiceEndpointDefinition> definitions){
    	super.onEndpointsChanged(definitions);
    	if (isStarted()) {
    		webServiceRegistry.setEndpoints(getServiceEndpoints());
    		webServiceRegistry.start();
    	}
    }
    
    @Override
    public void onMatchConfigsChanged(List<ServiceEndpointMatchConfig> configs) {
    	super.onMatchConfigsChanged(configs);
    	if (isStarted()) {
    		webServiceRegistry.setEndpoints(getServiceEndpoints());
    		webServiceRegistry.start();
    	}
    }
    
    @Override
    public void configure(AgentConfigData config, IConfigManager aConfigManager)
    {
        new JaxRsNamingConfig(config, aConfigManager);
        this.webServiceDiscovery = new WebServicePropertyHolder(config, aConfigManager);
    }
    
    @Override
    public void applyMatchPoint(TransactionMatchPointConfig configWrapper) {
    	if (isStarted()) {
    		webServiceRegistry.updateMatchPointConfig(configWrapper);
    		webServiceRegistry.start();
    	}
    }
    
    @Override
    public void clearMatchPoint() {
    	if (isStarted()) {
    		webServiceRegistry.updateMatchPointConfig((TransactionMatchPointConfig) null);
    	}
    }
    
    @Override
    protected void process(AgentContext agentContext,
    		SnapshotService snapshotService) {
    	webServiceRegistry.configure(agentContext, snapshotService, getMatchPointConfig(), getServiceEndpoints());
    	webServiceRegistry.start();
    }

    @Override
    public void stop() {
    	throw new UnsupportedOperationException();
    }
}
