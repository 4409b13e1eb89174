/*
 * Handles an outgoing JMS call and decides which backend definition it belongs to. There are two
 * modes. Direct mode takes the first configured definition and a fixed set of connection
 * properties. Otherwise the call is matched against the configured definitions. `configure`
 * installs a shared static `ExitCallManager` that every instance reads. `createExitCallInfo` then
 * runs for each call: it sets the target name on the current exit call, picks a definition, and
 * stores the result in `matchedConfig` and `resolvedName2` on the instance. Outside direct mode,
 * `getIdentifyingProperties` and `buildDisplayName` read that stored state, so
 * `createExitCallInfo` must run first. `getRuntimeValue` answers named keys from `jmsDetails` or
 * from version lookups that use the invoked object's class loader.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JmsExitCall2 extends JmsExitCall {
   /**
    * Shared by all instances and swapped out as a whole by `configure`. It is volatile so that
    * calls on other threads see the new manager without locking.
    */
   private static volatile ExitCallManager callManager;
   private String resolvedName2;
   /**
    * Set only by the matching branch of `createExitCallInfo`. While it is null,
    * `getIdentifyingProperties` throws outside direct mode and `buildDisplayName` falls back to
    * the vendor name.
    */
   private BackendDiscovery matchedConfig = null;
   private static Logger logger;
   private static final String[] propertyKeys2;
   private static final String[] resolvedKeys;
   /**
    * Each entry is read by fixed index. Some entries are the key names compared in
    * `getRuntimeValue` and the rest are log and exception texts, so the array order in the static
    * block must not change.
    */
   private static final String[] messageTexts;

   public JmsExitCall2(MethodExecutionEnvironment environment, ExitCallContext context) {
      super(environment, context);
   }

   /**
    * Builds a fresh manager from the definitions, the mode flag, and the result of matching the
    * definitions against the full JMS handler. A later call replaces the earlier manager for every
    * instance.
    */
   public static void configure(List<BackendDiscovery> definitions, boolean directMode) {
      callManager = new ExitCallManager(directMode, definitions, matchesDefinitions(definitions, ExitPointRegistry.getJmsFullHandler()));
   }

   @Override
   public boolean isEnabled() {
      return callManager.isEnabled();
   }

   @Override
   public String getRuntimeValue(ExitCallKey key, ExitCall exitCall, Object target) {
      // Resolved once, up front, because the three version branches below all look up values
      // through the invoked object's class loader.
      ClassLoader loader = ClassLoaders.getClassLoader(this.environment.getInvokedObject());
      // Each known key returns its value, or `messageTexts[9]` when the value is blank. The
      // version branches call their lookup twice, once to test and once to return.
      if (key.getName().equals(messageTexts[10])) {
         String destinationName = this.jmsDetails.getDestinationName();
         return !StringUtils.isBlank(destinationName) ? destinationName : messageTexts[9];
      } else if (key.getName().equals(messageTexts[16])) {
         String destinationType = this.jmsDetails.getDestinationType().toString();
         return !StringUtils.isBlank(destinationType) ? destinationType : messageTexts[9];
      } else if (key.getName().equals(messageTexts[17])) {
         try {
            return !StringUtils.isBlank(JmsVersionLookup.getAgentVersion(loader)) ? JmsVersionLookup.getAgentVersion(loader) : messageTexts[9];
         } catch (Exception ex) {
            logger.warn(messageTexts[13], ex);
            return null;
         }
      } else if (key.getName().equals(messageTexts[15])) {
         try {
            return !StringUtils.isBlank(JmsVersionLookup.getAgentBuild(loader)) ? JmsVersionLookup.getAgentBuild(loader) : messageTexts[9];
         } catch (Exception ex) {
            logger.warn(messageTexts[19], ex);
            return null;
         }
      } else if (key.getName().equals(messageTexts[7])) {
         try {
            return !StringUtils.isBlank(JmsVersionLookup.getAgentRevision(loader)) ? JmsVersionLookup.getAgentRevision(loader) : messageTexts[9];
         } catch (Exception ex) {
            logger.warn(messageTexts[8], ex);
            return null;
         }
      } else if (key.getName().equals(messageTexts[18])) {
         return !StringUtils.isBlank(this.jmsDetails.getVendorName()) ? this.jmsDetails.getVendorName() : messageTexts[9];
      } else {
         // Any key name not matched above is logged at debug level and then rejected with an
         // `IllegalStateException` that contains the name.
         logger.debug(messageTexts[12] + key.getName());
         throw new IllegalStateException(messageTexts[14] + key.getName() + messageTexts[11]);
      }
   }

   @Override
   public ExitCallInfo createExitCallInfo() {
      try {
         ExitCall exitCall = TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall();
         String name = JmsVersionLookup.resolveAgentName(this.environment.getInvokedObject());
         // The target is set before any definition is checked, so it stays on the exit call even
         // when this method later returns null.
         exitCall.setTarget(name);
         // With no definitions, a warning naming the exit point type is logged and null is
         // returned.
         if (callManager.getDefinitions() != null && !callManager.getDefinitions().isEmpty()) {
            // Direct mode does no matching and simply uses definition 0.
            if (callManager.isDirectMode()) {
               if (logger.isDebugEnabled()) {
                  logger.debug(messageTexts[2]);
               }

               exitCall.setBackendDefinition(callManager.getDefinitions().get(0));
               ExitCallInfo info = this.buildExitCallInfo(name);
               return info;
            } else {
               // Sized to the number of identity resolvers on the full JMS handler. The same array
               // is passed to both `selectDefinition` and `buildIdentifier`.
               String[] resolvedValues = new String[ExitPointRegistry.getJmsFullHandler().getIdentityResolvers().length];
               this.matchedConfig = this.selectDefinition(callManager.getDefinitions(), resolvedValues, exitCall, this.environment.getInvokedObject());
               this.resolvedName2 = this.buildIdentifier(this.matchedConfig, resolvedValues, exitCall, this.environment.getInvokedObject());
               exitCall.setBackendDefinition(this.matchedConfig);
               return this.buildExitCallInfo(this.resolvedName2);
            }
         } else {
            logger.warn(messageTexts[1] + exitCall.getExitPointType().name());
            return null;
         }
      } catch (Exception ex) {
         logger.error(messageTexts[0], ex);
         return null;
      }
   }

   @Override
   protected Map<String, String> getIdentifyingProperties(ExitCall exitCall) throws Exception {
      // Direct mode ignores `matchedConfig` and returns the fixed connection property set.
      if (callManager.isDirectMode()) {
         if (logger.isDebugEnabled()) {
            logger.debug(messageTexts[4]);
         }

         return this.buildConnectionProperties();
      } else if (this.matchedConfig != null) {
         if (logger.isDebugEnabled()) {
            logger.debug(messageTexts[3] + this.matchedConfig.getName() + messageTexts[6]);
         }

         // Gets a new resolver-sized array rather than reusing the one from `createExitCallInfo`.
         return this.collectProperties(new String[ExitPointRegistry.getJmsFullHandler().getIdentityResolvers().length], this.matchedConfig, exitCall, this.environment.getInvokedObject());
      } else {
         throw new IllegalStateException(messageTexts[5]);
      }
   }

   /**
    * Fills a map in this order: destination name, destination type (always QUEUE), host, port and
    * major version from the version lookups, then vendor. If a version lookup throws, the entries
    * before it stay and the later version entries are skipped, but vendor is still added. For
    * example, if `getAgentBuild` fails, the map holds the destination name, destination type, host
    * and vendor, with no port and no major version.
    */
   protected Map<String, String> buildConnectionProperties() throws Exception {
      int sampleFlag = AgentFlags.sampleFlag;
      Map properties = new HashMap();
      properties.put(ConstantKeys.createKey(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME), JmsVersionLookup.resolveAgentName(this.environment.getInvokedObject()));
      properties.put(ConstantKeys.createKey(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE), ConstantKeys.createKey(MessageDestinationType.QUEUE, MessageDestinationType.QUEUE));
      ClassLoader loader = ClassLoaders.getClassLoader(this.environment.getInvokedObject());

      try {
         properties.put(ConstantKeys.createKey(JMSExitCallConstants.HOST, JMSExitCallConstants.HOST), JmsVersionLookup.getAgentVersion(loader));
         properties.put(ConstantKeys.createKey(JMSExitCallConstants.PORT, JMSExitCallConstants.PORT), JmsVersionLookup.getAgentBuild(loader));
         properties.put(ConstantKeys.createKey(JMSExitCallConstants.MAJOR_VERSION, JMSExitCallConstants.MAJOR_VERSION), JmsVersionLookup.getAgentRevision(loader));
      } catch (Exception ex) {
         logger.warn(messageTexts[21] + this.environment, ex);
      }

      properties.put(ConstantKeys.createKey(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR), this.jmsDetails.getVendorName());
      if (logger.isDebugEnabled()) {
         logger.debug(messageTexts[20] + this.environment + messageTexts[22] + properties);
      }

      if (sampleFlag != 0) {
         AgentFlags.callCount++;
      }

      return properties;
   }

   @Override
   protected String buildDisplayName(Map<String, String> properties, Map<String, String> extraProperties) {
      int sampleFlag = AgentFlags.sampleFlag;
      String displayName = this.jmsDetails.getVendorName();
      if (callManager.isDirectMode()) {
         // The lookup key has to correspond to the key written by `buildConnectionProperties`. If
         // the entry is missing, string concatenation appends "null", so vendor V gives "Vnull".
         String directName = this.jmsDetails.getVendorName() + "" + properties.get(ConstantKeys.lookupKey(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
         return directName;
      } else {
         if (this.matchedConfig != null) {
            // A non-empty map is formatted using `propertyKeys2` and `resolvedKeys`. An empty or
            // null map falls back to the definition's name.
            if (properties != null && !properties.isEmpty()) {
               displayName = this.formatDisplayName(propertyKeys2, resolvedKeys, properties, this.matchedConfig);
               if (sampleFlag != 0) {
                  displayName = this.matchedConfig.getName();
               }
            } else {
               displayName = this.matchedConfig.getName();
            }
         }

         String result = displayName;
         if (AgentFlags.callCount != 0) {
            sampleFlag++;
            AgentFlags.sampleFlag = sampleFlag;
         }

         return result;
      }
   }

   // Applies the single-character key step of the string decoding.
   private static char[] stringToXorChars(String value) {
      char[] chars = value.toCharArray();
      // Only one-character input gets this extra XOR. The returned array is the same one the
      // caller passes on to be changed in place.
      if (chars.length == 1) {
         chars[0] ^= 0x69;
      }
      return chars;
   }

   // Decodes an obfuscated string literal with a repeating five-value XOR key.
   private static String xorCharsToString(char[] chars) {
      int length = chars.length;
      char[] buffer = chars;

      // Changes the array in place, cycling through five keys, so positions 0, 5 and 10 all use
      // the first key. The result is interned so that equal texts share one instance.
      for(int index = 0; length > index; ++index) {
         char current = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 106;
            break;
         case 1:
            key = 36;
            break;
         case 2:
            key = 54;
            break;
         case 3:
            key = 38;
            break;
         default:
            key = 105;
         }

         buffer[index] = (char)(current ^ key);
      }

      return (new String(buffer)).intern();
   }

   static {
      // The 23 entries are built in index order, which the index reads in this class depend on.
      String[] texts = new String[]{xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars(""))};
      messageTexts = texts;
      // Gives `isEnabled` and the other methods a manager to read before `configure` has been
      // called.
      callManager = AbstractExitCallInterceptor.defaultState;
      logger = Logger.getLogger(xorCharsToString(stringToXorChars("")));
      // One decoded text followed by the names of six `JMSExitCallConstants`, in the order handed
      // to `formatDisplayName`.
      propertyKeys2 = new String[]{xorCharsToString(stringToXorChars("")), JMSExitCallConstants.VENDOR.name(), JMSExitCallConstants.DESTINATION_NAME.name(), JMSExitCallConstants.DESTINATION_TYPE.name(), JMSExitCallConstants.HOST.name(), JMSExitCallConstants.PORT.name(), JMSExitCallConstants.MAJOR_VERSION.name()};
      // Same length as `propertyKeys2`, with every entry starting as null. It is passed together
      // with `propertyKeys2` to `formatDisplayName`.
      resolvedKeys = new String[propertyKeys2.length];
   }
}
