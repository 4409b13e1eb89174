/*
 * Keeps a registry of custom exit-point definitions, keyed by numeric id, and installs bytecode
 * instrumentation for them through two instrumentation sessions. registerExitPoints replaces the
 * positive-id, non-static definitions with a new batch in the primary session. reloadExitPoints
 * rebuilds the secondary session from ExitPointRegistry, filtered by an excluded-name set and an
 * exclude-default flag. servicePropertyChanged updates that filter and flag and then reloads. The
 * public constructor wires the listener, binds the interceptor instances and schedules a periodic
 * task. The static lookups let interceptors resolve definitions, turbo holders and probe sets by
 * id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.protocol.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.ExitInstrumentation;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationSite;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TurboExitPointInterceptor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CustomExitPointManager implements ServicePropertyListener {
   private static final Logger log = Logger.getLogger(decodeChars(stringToChars("")));
   private static final Logger debugLog = Logger.getLogger(decodeChars(stringToChars("")));
   private static final int REFRESH_PERIOD_SECONDS = 30;
   /**
    * Session for definitions pushed through registerExitPoints; it logs to log.
    */
   private final InstrumentationSession definitionSet;
   /**
    * Session rebuilt by reloadExitPoints from ExitPointRegistry; it logs to debugLog.
    */
   private final InstrumentationSession fallbackDefinitionSet;
   /**
    * Null means no name is excluded; servicePropertyChanged turns an empty parse result into null,
    * so null is the only "nothing excluded" state.
    */
   private Set<String> excludedNames;
   /**
    * Static but set only by the public constructor; the protected constructor leaves it untouched,
    * and getBciEngineEntry depends on it.
    */
   private static InstrumentationSite bciEngineRegistry;
   /**
    * Shared by both sessions and by registerStaticExitPoint; registerExitPoints prunes only
    * positive ids that are not in staticExitPointIds.
    */
   private static final ConcurrentHashMap<Long, CustomExitPointDefinition> definitionsById = new ConcurrentHashMap<>();
   /**
    * Holds the turbo holders by id; registerExitPoints drops every positive-id entry before adding
    * its batch, and getTurboDefinitions returns this live map.
    */
   private static final ConcurrentHashMap<Long, TransactionSnapshotHolder> turboDefinitionsById = new ConcurrentHashMap<>();
   /**
    * Ids added here survive the pruning in registerExitPoints even though they were never
    * instrumented by this class.
    */
   private static final Set<Long> staticExitPointIds = new HashSet<>();
   /**
    * When true, reloadExitPoints leaves out ExitPointRegistry.getTurboExitPoints().
    */
   private boolean excludeDefaultTransactions = false;
   /**
    * Nine strings built at class initialisation; index 5 is the watched service name, 2 and 0 are
    * the two watched property names, and the others are log text.
    */
   private static final String[] encodedStrings = new String[]{decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars("")), decodeChars(stringToChars(""))};

   /**
    * Setup order: both sessions, the shared site, the property listener, the interceptor bindings,
    * then the periodic task.
    */
   public CustomExitPointManager(BciEngineService spiContext, AgentContext kernelContext) {
      int guard = AgentFlags.loopGuard;
      this.definitionSet = new InstrumentationSession(log, spiContext);
      this.fallbackDefinitionSet = new InstrumentationSession(debugLog, spiContext);
      bciEngineRegistry = spiContext.getInstrumentationSite();
      // Subscribes to the two properties at indexes 2 and 0; changes arrive in
      // servicePropertyChanged.
      kernelContext.getServices().getConfigManager().registerConfigPropertyChangeListener(encodedStrings[5], new String[]{encodedStrings[2], encodedStrings[0]}, this);
      // Binds one instance of each of four interceptors; three of these classes are the
      // interceptor names chosen in registerExitPoints and collectExitPoints.
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CustomExitPointInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CustomAsyncExitInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CustomExitPointInterceptorInfo());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TurboExitPointInterceptor());
      AgentConfiguration agentConfig = AgentConfiguration.getInstance();
      InstrumentationGate task = new InstrumentationGate(null);
      long period = REFRESH_PERIOD_SECONDS;
      AgentTimeUnit timeUnit = AgentTimeUnit.SECONDS;
      // The initial delay and the period are both REFRESH_PERIOD_SECONDS, so the task first runs
      // 30 seconds after construction and then every 30 seconds.
      agentConfig.schedule(task, period, period, timeUnit);
      // guard counter bump, only taken when the global flag is set
      if (guard != 0) {
         int count = AgentFlags.guardCount;
         ++count;
         AgentFlags.guardCount = count;
      }

   }

   /**
    * Does not register the listener, bind interceptors, schedule the task or set
    * bciEngineRegistry.
    */
   protected CustomExitPointManager(InstrumentationSession definitionSet, InstrumentationSession fallbackDefinitionSet) {
      this.definitionSet = definitionSet;
      this.fallbackDefinitionSet = fallbackDefinitionSet;
   }

   /**
    * Starts a transaction on definitionSet, removes stale dynamic entries from both maps, then
    * adds one instrumentation per definition and commits. An InstrumentationException is logged,
    * and commit is then skipped.
    */
   public void registerExitPoints(Collection<CustomExitPointDefinition> points) {
      int guard = AgentFlags.loopGuard;

      try {
         this.definitionSet.begin();
         Iterator<Map.Entry<Long, TransactionSnapshotHolder>> turboIterator = turboDefinitionsById.entrySet().iterator();

         while(turboIterator.hasNext()) {
            // Only positive ids are removed, so turbo holders with id 0 or below stay.
            if (turboIterator.next().getKey() > 0L) {
               turboIterator.remove();
            }

            if (guard != 0) {
               break;
            }
         }

         Iterator<Map.Entry<Long, CustomExitPointDefinition>> definitionIterator = definitionsById.entrySet().iterator();

         while(definitionIterator.hasNext()) {
            Long key = definitionIterator.next().getKey();
            // For example, with staticExitPointIds holding 7: id 7 stays, id 8 is removed, and ids
            // 0 and -3 stay.
            if (key > 0L && !staticExitPointIds.contains(key)) {
               definitionIterator.remove();
            }

            if (guard != 0) {
               break;
            }
         }

         for (CustomExitPointDefinition definition : points) {
            long exitPointDefinitionId = definition.getId();
            // Copies the numeric id into the string identifier, for example 42 becomes "42".
            definition.setExitPointDefinitionId(Long.toString(exitPointDefinitionId));
            String interceptorName;
            BaseTransactionMonitor monitor;
            // turbo exits fall through to the regular interceptor only when the guard flag is set
            selectInterceptor: {
               if (definition.isTurboExit()) {
                  // Even when the guard flag sends control on to the regular interceptor, the
                  // identifiers are already cleared and the holder stays in turboDefinitionsById.
                  this.clearExitPointIdentifiers(definition);
                  interceptorName = TurboExitPointInterceptor.class.getName();
                  TransactionSnapshotHolder holder = new TransactionSnapshotHolder(exitPointDefinitionId, definition.getType());
                  monitor = holder;
                  turboDefinitionsById.put(exitPointDefinitionId, holder);
                  if (guard == 0) {
                     break selectInterceptor;
                  }
               }

               interceptorName = CustomExitPointInterceptor.class.getName();
               monitor = new BaseTransactionMonitor(exitPointDefinitionId, definition.getType());
            }

            // The probe targets the method of the definition's instrumentation point and is routed
            // to the interceptor class named above.
            ExitInstrumentation instrumentationProbeSet = ExitInstrumentation.create(definition.getInstrumentationPoint().getMethodDefinition(), interceptorName);
            instrumentationProbeSet.attach(monitor);
            this.definitionSet.add(instrumentationProbeSet);
            // A repeated id overwrites the earlier definition in the map.
            definitionsById.put(exitPointDefinitionId, definition);
            // A nonzero guard stops the batch after its first definition.
            if (guard != 0) {
               break;
            }
         }

         this.definitionSet.commit();
      } catch (InstrumentationException e) {
         e.log(log, this.getClass().getSimpleName() + encodedStrings[6]);
      }
   }

   public static void registerStaticExitPoint(CustomExitPointDefinition exitPoint) {
      staticExitPointIds.add(exitPoint.getId());
      definitionsById.put(exitPoint.getId(), exitPoint);
   }

   /**
    * Rebuilds fallbackDefinitionSet in one begin/commit pair. Regular points are always collected;
    * turbo points are collected only if excludeDefaultTransactions is false.
    */
   public void reloadExitPoints() {
      try {
         this.fallbackDefinitionSet.begin();
         // Collects the names that received instrumentation, for the single log line before
         // commit.
         HashSet<String> instrumented = new HashSet<>();
         this.collectExitPoints(ExitPointRegistry.getExitPoints(), instrumented, false);
         if (!this.excludeDefaultTransactions) {
            this.collectExitPoints(ExitPointRegistry.getTurboExitPoints(), instrumented, true);
         }

         log.info(encodedStrings[8] + instrumented + "");
         this.fallbackDefinitionSet.commit();
      } catch (InstrumentationException e) {
         e.log(log, this.getClass().getSimpleName() + encodedStrings[7]);
      }

   }

   /**
    * Walks each name-to-definitions map. A name is recorded in instrumentedClasses only once one
    * of its definitions is processed, so a name with an empty list is not recorded. Entries are
    * added to definitionsById without pruning.
    */
   private void collectExitPoints(List<Map<String, List<CustomExitPointDefinition>>> viewDefinitionTypeToPointsViewedByOwner, Set<String> instrumentedClasses, boolean turboExitInterceptor) {
      int guard = AgentFlags.loopGuard;

      for (Map<String, List<CustomExitPointDefinition>> pointsByName : viewDefinitionTypeToPointsViewedByOwner) {
         for (String name : pointsByName.keySet()) {
            // excluded names are only logged; the guard flag logs after processing as well
            filtered: {
               // Skips an excluded name entirely, so none of its definitions are instrumented.
               if (this.excludedNames == null || !this.excludedNames.contains(name)) {
                  for (CustomExitPointDefinition definition : pointsByName.get(name)) {
                     instrumentedClasses.add(name);
                     long exitPointDefinitionId = definition.getId();
                     BaseTransactionMonitor monitor;
                     String interceptorName;
                     selectInterceptor: {
                        if (turboExitInterceptor) {
                           this.clearExitPointIdentifiers(definition);
                           TransactionSnapshotHolder holder = new TransactionSnapshotHolder(exitPointDefinitionId, definition.getType());
                           monitor = holder;
                           turboDefinitionsById.put(exitPointDefinitionId, holder);
                           interceptorName = TurboExitPointInterceptor.class.getName();
                           if (guard == 0) {
                              break selectInterceptor;
                           }
                        }

                        monitor = new BaseTransactionMonitor(exitPointDefinitionId, definition.getType());
                        // Non-turbo entries here use CustomExitPointInterceptorInfo, unlike
                        // registerExitPoints, which uses CustomExitPointInterceptor.
                        interceptorName = CustomExitPointInterceptorInfo.class.getName();
                     }

                     ExitInstrumentation instrumentation = ExitInstrumentation.create(definition.getInstrumentationPoint().getMethodDefinition(), interceptorName);
                     instrumentation.attach(monitor);
                     this.fallbackDefinitionSet.add(instrumentation);
                     definitionsById.put(exitPointDefinitionId, definition);
                     if (guard != 0) {
                        break;
                     }
                  }

                  if (guard == 0) {
                     break filtered;
                  }
               }

               // Reached for an excluded name, and also after processing when the guard flag is
               // set.
               log.info(encodedStrings[4] + name + "");
            }

            if (guard != 0) {
               break;
            }
         }

         // With a nonzero guard, only the first map in the list is visited.
         if (guard != 0) {
            return;
         }
      }

   }

   /**
    * Handles the two subscribed properties. The excluded-name property reloads only when the set
    * actually changes, while the default-transaction property reloads on every notification.
    */
   public void servicePropertyChanged(String serviceName, String propertyName, String newValue) {
      log.info(encodedStrings[3] + propertyName + encodedStrings[1] + newValue + "");
      if (propertyName.equals(encodedStrings[2])) {
         Set previousExcludedNames = this.excludedNames;
         this.excludedNames = StringUtils.isEmpty(newValue) ? null : StringUtils.toSet(newValue);
         if (this.excludedNames != null && this.excludedNames.size() == 0) {
            this.excludedNames = null;
         }

         // Reloads on null to non-null, on non-null to null, or on two sets that differ by equals;
         // the same set sent again causes no reload.
         if (previousExcludedNames == null && this.excludedNames != null || previousExcludedNames != null && this.excludedNames == null || previousExcludedNames != null && this.excludedNames != null && !previousExcludedNames.equals(this.excludedNames)) {
            this.reloadExitPoints();
         }

         // With the guard flag clear, the second property check is skipped once the first name
         // matches.
         if (AgentFlags.loopGuard == 0) {
            return;
         }
      }

      if (propertyName.equals(encodedStrings[0])) {
         // Unparseable or missing values fall back to false.
         this.excludeDefaultTransactions = StringUtils.toBoolean(newValue, false);
         this.reloadExitPoints();
      }

   }

   /**
    * Returns null for an id that is not registered.
    */
   public static CustomExitPointDefinition getExitPointDefinition(long definitionId) {
      return definitionsById.get(definitionId);
   }

   /**
    * Needs the public constructor to have run first.
    */
   public static ProbeSet getBciEngineEntry(int appId) {
      return bciEngineRegistry.getProbeSet(appId);
   }

   private void clearExitPointIdentifiers(CustomExitPointDefinition pointDefinition) {
      pointDefinition.setExitPointIdentifiers(null);
   }

   /**
    * Returns the live map, not a copy, as a raw type.
    */
   static ConcurrentHashMap getTurboDefinitions() {
      return turboDefinitionsById;
   }

   // first step of string decoding: single-character strings are pre-masked
   private static char[] stringToChars(String str) {
      // toCharArray gives a fresh array, so the in-place changes below leave the argument string
      // untouched.
      char[] arr = str.toCharArray();
      if (arr.length == 1) {
         arr[0] ^= 49;
      }

      return arr;
   }

   // second step of string decoding: XOR with a repeating five-value key
   private static String decodeChars(char[] arr) {
      // Changes arr in place, choosing each character's key from i % 5, so the key pattern repeats
      // every five characters.
      int length = arr.length;
      int i = 0;

      while(length > i) {
         char current = arr[i];
         int key;
         switch(i % 5) {
         case 0:
            key = 106;
            break;
         case 1:
            key = 69;
            break;
         case 2:
            key = 112;
            break;
         case 3:
            key = 99;
            break;
         default:
            key = 49;
         }

         arr[i] = (char)(current ^ key);
         ++i;
      }

      // Interning makes equal decoded strings share one instance.
      return (new String(arr)).intern();
   }
}
