/*
 * Runs transaction monitoring for JMS. It hands interceptor setup and match-point changes to a
 * `JmsInterceptorRegistrar` and keeps the RabbitMQ instrumentation in step with the current
 * configuration. `process` acts as the start step: it saves the BCI engine, starts the registrar,
 * pushes the match-point and service-endpoint config to `RabbitMqInstrumentation`, and registers
 * its interceptors. Later changes to config, endpoints or match configs push the updated values
 * and register again through the saved engine. `stop` is not supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;


import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorConfigImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionConfig2;
import com.fenvetra.ee.util.ConfigException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class JmsTransactionMonitorService extends AbstractTransactionMonitorService {
   private static final Logger logger;
   private JmsInterceptorRegistrar monitorConfigurator;
   private MonitorConfigImpl configuration = new MonitorConfigImpl();
   private static final String serviceType;
   /**
    * Saved by `process` and reused whenever interceptors are registered again after a config
    * change. It is null until `process` runs.
    */
   private BciEngineService endpointDefinition;

   public JmsTransactionMonitorService(TransactionMonitor context) {
      super(context);
      // The registrar gets this service, so the registrar and the service refer to each other.
      this.monitorConfigurator = new JmsInterceptorRegistrar(this);
   }

   @Override
   public void configure(AgentConfigData configData, IConfigManager configManager) {
      this.monitorConfigurator.initialize(configData, configManager);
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
      // Registers the JMS transaction matcher first, then lets the RabbitMQ instrumentation add
      // its handlers for this service.
      register(new JmsTransactionMatcher(this.services));
      RabbitMqInstrumentation.initHandlers(this, this.services);
   }

   @Override
   protected String getServiceName() {
      return serviceType;
   }

   @Override
   public void applyConfig(TransactionConfig2 config) throws ConfigException {
      super.applyConfig(config);
      // RabbitMQ is only updated after the service has started. Before that, `process` pushes the
      // current match-point config when it runs.
      if (this.isStarted()) {
         RabbitMqInstrumentation.setMatchPointConfig(this.getMatchPointConfig());
         RabbitMqInstrumentation.registerInterceptors(this.endpointDefinition);
      }

   }

   @Override
   public void onEndpointsChanged(List<ServiceEndpointDefinition> definitions) {
      // The parent updates its endpoint state first, so `getServiceEndpoints` returns the new list
      // before it is pushed to RabbitMQ.
      super.onEndpointsChanged(definitions);
      RabbitMqInstrumentation.setServiceEndpointConfig(this.getServiceEndpoints());
      RabbitMqInstrumentation.registerInterceptors(this.endpointDefinition);
   }

   @Override
   public void onMatchConfigsChanged(List<ServiceEndpointMatchConfig> matchConfigs) {
      // Same order as for endpoint changes: the parent updates first, then the endpoints are
      // pushed and the interceptors registered again.
      super.onMatchConfigsChanged(matchConfigs);
      RabbitMqInstrumentation.setServiceEndpointConfig(this.getServiceEndpoints());
      RabbitMqInstrumentation.registerInterceptors(this.endpointDefinition);
   }

   @Override
   protected void process(AgentContext context, SnapshotService snapshotManager) {
      // The context is cast to `BciEngineService`; any other `AgentContext` fails here with a
      // `ClassCastException`.
      BciEngineService engine = (BciEngineService) context;
      this.endpointDefinition = engine;
      this.monitorConfigurator.start(engine, snapshotManager);
      // Both configs are pushed before `registerInterceptors`, so registration sees the current
      // match points and endpoints.
      RabbitMqInstrumentation.setMatchPointConfig(this.getMatchPointConfig());
      RabbitMqInstrumentation.setServiceEndpointConfig(this.getServiceEndpoints());
      RabbitMqInstrumentation.registerInterceptors(engine);
   }

   @Override
   public void stop() {
      // Always throws `UnsupportedOperationException`, so callers cannot stop this service.
      throw new UnsupportedOperationException();
   }

   @Override
   public void applyMatchPoint(TransactionMatchPointConfig config) {
      if (this.isStarted()) {
         this.monitorConfigurator.updateMatchPointConfig(config);
         this.monitorConfigurator.shutdown();
      }

   }

   @Override
   public void clearMatchPoint() {
      // Passes null to the registrar to remove the match-point config. The call is ignored before
      // the service has started.
      if (this.isStarted()) {
         this.monitorConfigurator.updateMatchPointConfig((TransactionMatchPointConfig)null);
      }

   }

   // Applies the single-character key step of the string decoding.
   private static char[] toKeyChars(String value) {
      char[] chars = value.toCharArray();
      // Only one-character input gets this extra XOR step.
      if (chars.length == 1) {
         chars[0] ^= 0x29;
      }
      return chars;
   }

   // Decodes an obfuscated string literal with a repeating five-value XOR key.
   private static String decodeChars(char[] chars) {
      int length = chars.length;
      char[] buffer = chars;

      // Decodes in place, with the XOR key chosen by position modulo 5, then interns the result.
      for(int index = 0; length > index; ++index) {
         char current = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 1;
            break;
         case 1:
            key = 120;
            break;
         case 2:
            key = 1;
            break;
         case 3:
            key = 3;
            break;
         default:
            key = 41;
         }

         buffer[index] = (char)(current ^ key);
      }

      return (new String(buffer)).intern();
   }

   static {
      // Decoded once at class load. `serviceType` is what `getServiceName` returns.
      serviceType = decodeChars(toKeyChars(""));
      logger = Logger.getLogger(decodeChars(toKeyChars("")));
   }
}
