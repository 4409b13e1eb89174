/*
 * Transaction monitor service for POJO entry points. It keeps a list of selected POJO frameworks,
 * expands it through a local framework registry into custom match-point definitions, and pushes
 * the resulting match-point config to a CustomMatchPointInterceptor. configure loads the registry,
 * listens for changes to the framework property and selects ALL. servicePropertyChanged rebuilds
 * that selection and reruns reloadConfig with the last config seen. process initialises the
 * interceptor; later config, endpoint and match-point changes reach it only once the service has
 * started, and each is followed by refresh.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;


import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.util.ConfigException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.MonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MonitorConfigImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.POJOFramework;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.PojoFrameworkDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.PojoFrameworkRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointResolver;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class PojoTransactionMonitorService extends AbstractTransactionMonitorService implements ServicePropertyListener {
   private static final String configKey;
   /**
    * The current framework selection. ALL and NONE are treated specially. It is rewritten by
    * configure and servicePropertyChanged and read by reloadConfig.
    */
   private List<POJOFramework> frameworks;
   /**
    * Created in the constructor but given its context and snapshot service only in process. Every
    * match-point and endpoint update is forwarded to it.
    */
   private CustomMatchPointInterceptor pojoHandler;
   private MonitorConfigImpl configProvider = new MonitorConfigImpl();
   /**
    * The last config passed to reloadConfig. It stays null until the first reload, and
    * servicePropertyChanged reloads only when it is set.
    */
   private TransactionConfig2 config;
   private final PojoFrameworkRegistry localRegistry;
   private static final String[] strings;
   private static final Logger logger;

   public PojoTransactionMonitorService(TransactionMonitor phase) {
      super(phase);
      int controlState = AgentFlags.controlState;
      this.localRegistry = new PojoFrameworkRegistry();
      this.frameworks = new ArrayList();
      this.pojoHandler = new CustomMatchPointInterceptor();
      // Adds the resolver to the inherited list of service endpoint detectors.
      super.serviceEndpointDetectors.add(new ServiceEndpointResolver());
      if (AgentFlags.controlCounter != 0) {
         AgentFlags.controlState = controlState + 1;
      }

   }

   @Override
   protected String getServiceName() {
      return strings[0];
   }

   @Override
   protected AgentDelegate2 createDelegate() {
      return new DefaultAgentDelegate();
   }

   @Override
   public MonitorConfig getConfig() {
      return this.configProvider;
   }

   @Override
   protected void registerHooks() {
      register(new PojoTransactionDetector(services));
   }

   @Override
   public void configure(AgentConfigData agentConfigData, IConfigManager configManager) {
      // The registry is loaded before the listener is registered and before ALL is selected, so
      // later reloads resolve keys against loaded definitions.
      this.localRegistry.load();
      String[] configPath = new String[]{configKey};
      configManager.registerConfigPropertyChangeListener(strings[3], configPath, this);
      this.frameworks.clear();
      this.frameworks.add(POJOFramework.ALL);
   }

   @Override
   protected void process(AgentContext ctx, SnapshotService snapshot) {
      // The interceptor receives both the current match-point config and the endpoints before its
      // first refresh.
      this.pojoHandler.init(ctx, snapshot, super.getMatchPointConfig(), super.getServiceEndpoints());
      this.pojoHandler.refresh();
   }

   @Override
   public void applyConfig(TransactionConfig2 config) throws ConfigException {
      // Before start the config is only kept by the superclass; process later hands it to the
      // interceptor.
      super.applyConfig(config);
      if(super.isStarted()) {
         this.pojoHandler.updateMatchPoints(super.getMatchPointConfig());
         this.pojoHandler.refresh();
      }

   }

   @Override
   public void onEndpointsChanged(List<ServiceEndpointDefinition> serviceEndpointDefs) {
      super.onEndpointsChanged(serviceEndpointDefs);
      if(super.isStarted()) {
         this.pojoHandler.updateServiceEndpoints(super.getServiceEndpoints());
         this.pojoHandler.refresh();
      }

   }

   @Override
   public void onMatchConfigsChanged(List<ServiceEndpointMatchConfig> serviceEndpointDefs) {
      super.onMatchConfigsChanged(serviceEndpointDefs);
      if(super.isStarted()) {
         this.pojoHandler.updateServiceEndpoints(super.getServiceEndpoints());
         this.pojoHandler.refresh();
      }

   }

   @Override
   public boolean isEnabled() {
      return true;
   }

   @Override
   public void applyMatchPoint(TransactionMatchPointConfig matchPojoPointDefinition) {
      if(super.isStarted()) {
         this.pojoHandler.updateMatchPoints(matchPojoPointDefinition);
         this.pojoHandler.refresh();
      }

   }

   @Override
   public void clearMatchPoint() {
      if(super.isStarted()) {
         // Passes null to clear the match points and, unlike the other updaters, does not call
         // refresh.
         this.pojoHandler.updateMatchPoints((TransactionMatchPointConfig)null);
      }

   }

   @Override
   public void stop() {
   }

   @Override
   public synchronized void reloadConfig(TransactionConfig2 config) throws ConfigException {
      int controlState = AgentFlags.controlState;
      this.config = config;
      super.reloadConfig(config);
      Collection matchDefinitions = null;
      Iterator it = this.frameworks.iterator();

      while(it.hasNext()) {
         POJOFramework enumKey = (POJOFramework)it.next();
         // ALL ends the scan, so frameworks listed after it are ignored.
         if(enumKey == POJOFramework.ALL) {
            matchDefinitions = this.localRegistry.getAll();
            break;
         }

         if(enumKey == POJOFramework.NONE) {
            matchDefinitions = new ArrayList();
            if(controlState == 0) {
               break;
            }

            int i = AgentFlags.controlCounter;
            AgentFlags.controlCounter = i + 1;
         }

         matchDefinitions = new ArrayList();
         StringTokenizer keyTokenizer = new StringTokenizer(enumKey.getValue(), "");

         while(keyTokenizer.hasMoreTokens()) {
            String key = keyTokenizer.nextToken();
            // Keys with no registered definition are skipped silently.
            PojoFrameworkDefinition definition = this.localRegistry.get(key);
            if(definition != null) {
               matchDefinitions.add(definition);
            }

            if(controlState != 0) {
               break;
            }
         }

         if(controlState != 0) {
            break;
         }
      }

      TransactionMatchPointConfig pc = super.getMatchPointConfig();
      it = matchDefinitions.iterator();

      while(it.hasNext()) {
         PojoFrameworkDefinition pd = (PojoFrameworkDefinition)it.next();
         Iterator it2 = pd.getMatchPointDefinitions().iterator();

         while(it2.hasNext()) {
            CustomMatchPointDefinition matchDef = (CustomMatchPointDefinition)it2.next();
            // If there is no match-point config, definitions are not added, but the null config is
            // still stored and published below.
            if(pc != null) {
               pc.addCustomMatchPointDefinition(matchDef);
            }

            if(controlState != 0) {
               break;
            }
         }

         if(controlState != 0) {
            break;
         }
      }

      super.setMatchPointConfig(pc);
      super.publishConfig();
      // The config has already been published even when the kernel is disabled; only the
      // interceptor update is skipped.
      if(!AgentKernel.getInstance().isDisabled()) {
         this.pojoHandler.updateMatchPoints(pc);
         this.pojoHandler.refresh();
      }
   }

   /**
    * Acts only on the framework property. Its value is split into keys and each key is mapped with
    * getEnumValue. With controlState at 0, unknown keys are logged and dropped. Then the
    * match-point config is rebuilt through reloadConfig.
    */
   public synchronized void servicePropertyChanged(String path, String propName, String value) {
      int controlState = AgentFlags.controlState;
      if(propName.equals(configKey)) {
         this.frameworks.clear();
         String[] array = value.split("");
         int count = array.length;

         for(int index = 0; index < count; ++index) {
            String key = array[index];
            POJOFramework enumKey = POJOFramework.getEnumValue(key);
            if(enumKey == null) {
               logger.warn(strings[1] + key);
               if(controlState != 0) {
                  this.frameworks.add(enumKey);
               }
            } else {
               this.frameworks.add(enumKey);
            }

            if(controlState != 0) {
               break;
            }
         }

         // An empty selection becomes NONE, so the next reload adds no framework definitions
         // rather than falling back to ALL.
         if(this.frameworks.size() == 0) {
            this.frameworks.add(POJOFramework.NONE);
         }

         // A reload failure is logged, and the new framework selection stays in place.
         try {
            if(this.config != null) {
               this.reloadConfig(this.config);
            }
         } catch (ConfigException ex) {
            logger.warn(strings[2], ex);
         }
      }

   }

   // Decodes an obfuscated string constant.
   private static char[] toXorChars(String string) {
      // A one-char input gets an extra XOR on that char; longer inputs are unchanged before
      // decryptString.
      char[] ca = string.toCharArray();
      if(ca.length == 1) {
         ca[0] = (char)(ca[0] ^ 57);
      }

      return ca;
   }

   /**
    * Overwrites the given array, XORing each char with a key chosen by its index modulo 5, then
    * interns the result.
    */
   private static String decryptString(char[] ca) {
      int count = ca.length;
      char[] chars = ca;

      for(int index = 0; count > index; ++index) {
         char current = chars[index];
         char key;
         switch(index % 5) {
         case 0:
            key = 124;
            break;
         case 1:
            key = 43;
            break;
         case 2:
            key = 49;
            break;
         case 3:
            key = 64;
            break;
         default:
            key = 57;
         }

         chars[index] = (char)(current ^ key);
      }

      return new String(chars).intern();
   }

   static {
      // strings[0] is the service name, strings[1] prefixes the unknown-framework warning,
      // strings[2] is the reload-failure message, and strings[3] is the first argument when
      // registering the property listener.
      String[] values = new String[4];
      configKey = decryptString(toXorChars(""));
      values[0] = decryptString(toXorChars(""));
      values[1] = decryptString(toXorChars(""));
      values[2] = decryptString(toXorChars(""));
      values[3] = decryptString(toXorChars(""));
      strings = values;
      logger = Logger.getLogger(decryptString(toXorChars("")));
   }
}
