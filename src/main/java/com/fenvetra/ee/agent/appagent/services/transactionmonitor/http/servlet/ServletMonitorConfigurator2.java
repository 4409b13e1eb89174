/*
 * Servlet transaction-monitoring service that hands configuration to two helpers: a
 * ServletMonitorConfigurator that holds and applies matching rules, and a ServiceConfigurator that
 * installs interceptors. configure initializes both from the same config data, and process
 * attaches them to the agent context and applies rules when match points are enabled. The change
 * callbacks refresh the rule handler and reapply its rules. Changes that arrive before the service
 * has started are not pushed to the rule handler; process gives it the current match-point config
 * and endpoints when it runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.util.ConfigException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorConfigImpl;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ServletMonitorConfigurator2
  extends AbstractTransactionMonitorService
{
  private static final String[] STRINGS = { decode(toChars("")),
    decode(toChars("")) };
  private static final Logger logger = Logger.getLogger(decode(toChars("")));
  private final ServletMonitorConfigurator ruleHandler;
  private final ServiceConfigurator lookupHandler;
  /**
   * Returned as-is by getConfig; never replaced within this class.
   */
  private MonitorConfigImpl namingConfig = new MonitorConfigImpl();
  
  public ServletMonitorConfigurator2(TransactionMonitor transactionServices)
  {
    super(transactionServices);
    ruleHandler = new ServletMonitorConfigurator();
    lookupHandler = new ServiceConfigurator();
  }
  
  @Override
  public void configure(AgentConfigData configData, IConfigManager configManager)
  {
    ruleHandler.initialize(configData, configManager);
    lookupHandler.initialize(configData, configManager);
  }
  
  /**
   * Each call builds a new DefaultAgentDelegate.
   */
  @Override
  protected AgentDelegate2 createDelegate()
  {
    return new DefaultAgentDelegate();
  }
  
  @Override
  public MonitorConfig getConfig()
  {
    return namingConfig;
  }
  
  @Override
  protected void registerHooks()
  {
    register(new ServletEntryPoint(services));
  }
  
  /**
   * Calls the base class first. Once the service has started, it passes the value from
   * getMatchPointConfig to the rule handler and reapplies every rule.
   */
  @Override
  public void applyConfig(TransactionConfig2 config)
    throws ConfigException
  {
    super.applyConfig(config);
    if (!isStarted()) {
      return;
    }
    ruleHandler.matchPointConfigChanged(getMatchPointConfig());
    ruleHandler.applyAll();
  }
  
  /**
   * Endpoint changes and match-config changes end the same way: the rule handler receives the full
   * list from getServiceEndpoints, not only the changed items, and all rules are reapplied.
   */
  @Override
  public void onEndpointsChanged(List<ServiceEndpointDefinition> definitions)
  {
    super.onEndpointsChanged(definitions);
    if (!isStarted()) {
      return;
    }
    ruleHandler.setServiceEndpoints(getServiceEndpoints());
    ruleHandler.applyAll();
  }
  
  @Override
  public void onMatchConfigsChanged(List<ServiceEndpointMatchConfig> matchConfigs)
  {
    super.onMatchConfigsChanged(matchConfigs);
    if (!isStarted()) {
      return;
    }
    ruleHandler.setServiceEndpoints(getServiceEndpoints());
    ruleHandler.applyAll();
  }
  
  /**
   * Unlike the other callbacks, this does not call the base class; it passes the match point
   * straight to the rule handler.
   */
  @Override
  public void applyMatchPoint(TransactionMatchPointConfig matchPointConfig)
  {
    if (!isStarted()) {
      return;
    }
    ruleHandler.applyCustomMatchPoints(matchPointConfig);
    ruleHandler.applyAll();
  }
  
  @Override
  public void clearMatchPoint()
  {
    if (!isStarted()) {
      return;
    }
    ruleHandler.applyCustomMatchPoints(null);
  }
  
  @Override
  protected String getServiceName()
  {
    return STRINGS[0];
  }
  
  /**
   * Both helpers receive the agent context here. Rules and interceptors are installed only if the
   * match-point config is enabled, and the enabled value is logged either way.
   */
  @Override
  protected void process(AgentContext agentContext, SnapshotService snapshotService)
  {
    ruleHandler.attach(agentContext, snapshotService, getMatchPointConfig(), getServiceEndpoints());
    lookupHandler.setRegistry(agentContext);
    
    boolean enabled = getMatchPointConfig().isEnabled();
    logger.info(STRINGS[1] + enabled);
    if (enabled)
    {
      ruleHandler.applyAll();
      lookupHandler.installInterceptors();
    }
  }
  
  @Override
  public void stop()
  {
    throw new UnsupportedOperationException();
  }
  
  // First step of string decoding: single-character strings get an extra XOR.
  private static char[] toChars(String encoded)
  {
    char[] chars = encoded.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x2b;
    }
    return chars;
  }
  
  // Second step of string decoding: XOR with a repeating five-value key.
  private static String decode(char[] chars)
  {
    for (int k = 0; k < chars.length; k++)
    {
      int key;
      switch (k % 5)
      {
      case 0: 
        key = 46;
        break;
      case 1: 
        key = 103;
        break;
      case 2: 
        key = 40;
        break;
      case 3: 
        key = 42;
        break;
      default: 
        key = 43;
      }
      chars[k] = ((char)(chars[k] ^ key));
    }
    return new String(chars).intern();
  }
}
