/*
 * Sets up and tears down collection-capture instrumentation in two independent phases that share
 * one agent context. init stores the context, creates two instrumentation sessions, hands seven
 * interceptor instances to FastInterceptorClassRegistryBoot and registers an EQUALS class-match
 * rule for each collectionsList name. start and stop drive the first session, binding
 * MapCollectionInterceptor and ListCollectionInterceptor to built-in and configured class names.
 * startCapture and shutdown drive the second session, binding FieldCollectionInterceptor. The
 * eight AtomicReference name lists, filled through the setters, are read only when those phases
 * run, so the setters must be called before the phase they should affect.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AllInstancesSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameMatchRule;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds no instance state: every field and method is static, so one configuration exists per
 * loaded copy of this class and the public constructor adds nothing.
 */
public class CollectionCaptureRules {
   private static final Logger logger;
   /**
    * Set only by init, and read by every method that touches the class-match registry, so calling
    * start, stop, startCapture or a removal method before init throws NullPointerException.
    */
   private static AgentContext agentContext;
   /**
    * Session used only by start and stop for the Map and List collection bindings; init replaces
    * it with a new session on every call.
    */
   private static InstrumentationSession collectionInstrumentor;
   /**
    * Second session, used only by startCapture and shutdown for FieldCollectionInterceptor
    * bindings, so the field-capture phase begins and commits independently of the collection
    * phase.
    */
   private static InstrumentationSession instanceInstrumentor;
   /**
    * Class name for the default MapCollectionInterceptor binding; collectionSubstring2 below plays
    * the same role for ListCollectionInterceptor.
    */
   public static final String collectionSubstring;
   public static final String collectionSubstring2;
   /**
    * Registered by init, bound by instrumentMapCollections and unregistered by
    * removeMapCollectionRules; init replaces it only when given a non-null, non-empty array.
    */
   public static String[] collectionsList;
   /**
    * Bound to ListCollectionInterceptor on the default list path and unregistered by
    * removeListCollectionRules; init replaces it under the same non-null, non-empty rule as
    * collectionsList.
    */
   public static String[] commonClasses;
   /**
    * Bound twice over the class's lifetime: to ListCollectionInterceptor by start and to
    * FieldCollectionInterceptor by startCapture.
    */
   public static String[] classesWithMethods;
   public static String[] internalClassNames;
   public static String[] javaDefaultCollectionList;
   /**
    * Configured name lists grouped by prefix: d feeds the Map path, c the List path, b and cb the
    * two field-capture paths. A secondary list is added on top of the built-in bindings.
    */
   private static AtomicReference<String[]> dSecondaryNames;
   private static AtomicReference<String[]> cSecondaryNames;
   private static AtomicReference<String[]> bSecondaryNames;
   private static AtomicReference<String[]> cbSecondaryNames;
   /**
    * A non-empty primary list takes the place of the built-in bindings of its path; null or an
    * empty array means the built-in bindings are used.
    */
   private static AtomicReference<String[]> dPrimaryNames;
   private static AtomicReference<String[]> cPrimaryNames;
   private static AtomicReference<String[]> bPrimaryNames;
   private static AtomicReference<String[]> cbPrimaryNames;
   /**
    * Read only at the top of start, so it affects later start calls and has no effect on stop,
    * startCapture or shutdown.
    */
   private static volatile boolean captureSuspended;
   /**
    * Indexes 2, 3, 11 and 14 build match rules; every other index is used only as log or
    * error-message text.
    */
   private static final String[] strings;

   static {
      // Each constant is decoded once, when the class loads, before any method can run; strings is
      // filled before logger so the two never depend on each other.
      String[] decoded = new String[15];
      collectionSubstring = decode(toChars(""));
      collectionSubstring2 = decode(toChars(""));
      decoded[0] = decode(toChars(""));
      decoded[1] = decode(toChars(""));
      decoded[2] = decode(toChars(""));
      decoded[3] = decode(toChars(""));
      decoded[4] = decode(toChars(""));
      decoded[5] = decode(toChars(""));
      decoded[6] = decode(toChars(""));
      decoded[7] = decode(toChars(""));
      decoded[8] = decode(toChars(""));
      decoded[9] = decode(toChars(""));
      decoded[10] = decode(toChars(""));
      decoded[11] = decode(toChars(""));
      decoded[12] = decode(toChars(""));
      decoded[13] = decode(toChars(""));
      decoded[14] = decode(toChars(""));
      strings = decoded;
      logger = Logger.getLogger(decode(toChars("")));
      collectionsList = new String[]{decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};
      commonClasses = new String[]{decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};
      classesWithMethods = new String[]{decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};
      internalClassNames = new String[]{decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};
      javaDefaultCollectionList = new String[]{decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};
      // Each reference starts as null, which every reader treats as an absent list: primary
      // readers check null and length, secondary readers check null.
      dSecondaryNames = new AtomicReference<>();
      cSecondaryNames = new AtomicReference<>();
      bSecondaryNames = new AtomicReference<>();
      cbSecondaryNames = new AtomicReference<>();
      dPrimaryNames = new AtomicReference<>();
      cPrimaryNames = new AtomicReference<>();
      bPrimaryNames = new AtomicReference<>();
      cbPrimaryNames = new AtomicReference<>();
      captureSuspended = false;
   }

   public CollectionCaptureRules() {
   }

   /**
    * Must run before any other static method here. A second call builds two new sessions and drops
    * the earlier ones, and binds the seven interceptors again.
    */
   public static void init(AgentContext context, String[] collections, String[] common) {
      boolean flag = AgentFlags.flowFlag;
      agentContext = context;
      collectionInstrumentor = new InstrumentationSession(logger, agentContext, true);
      instanceInstrumentor = new InstrumentationSession(logger, agentContext, true);
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new FieldCollectionInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MapCollectionInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ListCollectionInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SetCollectionInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new QueueCollectionInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MemoryInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new InstanceCountInterceptor());
      // Null or empty arguments keep the current arrays; init(ctx, null, new String[0]) leaves
      // both collectionsList and commonClasses unchanged.
      if (null != collections && collections.length > 0) {
         collectionsList = collections;
      }

      if (null != common && common.length > 0) {
         commonClasses = common;
      }

      // Only collectionsList names are registered here; commonClasses names later get bindings but
      // no EQUALS registry rule from this class.
      String[] names = collectionsList;
      int length = names.length;
      int index = 0;

      // While AgentFlags.flowFlag is false this loop visits every name; when it is true, this and
      // every other name loop in the class stop after the first element.
      while(index < length) {
         String name = names[index];
         agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
         ++index;
         if (flag) {
            break;
         }
      }

   }

   public static void setCaptureSuspended(boolean suspended) {
      captureSuspended = suspended;
   }

   /**
    * The setters store the caller's array itself, with no copy, so later changes to that array are
    * seen by the next phase or removal call that reads it; passing null clears the list.
    */
   public static void setDSecondaryNames(String[] names) {
      dSecondaryNames.set(names);
   }

   public static void setBSecondaryNames(String[] names) {
      bSecondaryNames.set(names);
   }

   public static void setCSecondaryNames(String[] names) {
      cSecondaryNames.set(names);
   }

   public static void setCbSecondaryNames(String[] names) {
      cbSecondaryNames.set(names);
   }

   public static void setDPrimaryNames(String[] names) {
      dPrimaryNames.set(names);
   }

   public static void setCPrimaryNames(String[] names) {
      cPrimaryNames.set(names);
   }

   public static void setBPrimaryNames(String[] names) {
      bPrimaryNames.set(names);
   }

   public static void setCbPrimaryNames(String[] names) {
      cbPrimaryNames.set(names);
   }

   /**
    * When suspended it only logs, using the setting name from CollectionCaptureConfig. Otherwise
    * the bindings of all three helpers are added to one session in the order map, list, then
    * classesWithMethods, and an InstrumentationException from begin or commit is logged with
    * strings[6] and not rethrown, so the caller gets no failure signal.
    */
   public static void start() {
      if (captureSuspended) {
         logger.info(strings[7] + CollectionCaptureConfig.settingName + strings[8]);
      } else {
         logger.info(strings[9]);

         try {
            collectionInstrumentor.begin();
            instrumentMapCollections();
            instrumentListCollections();
            instrumentClassesWithMethods();
            collectionInstrumentor.commit();
         } catch (InstrumentationException e) {
            e.log(logger, CollectionCaptureRules.class.getSimpleName() + strings[6]);
         }

      }
   }

   /**
    * Binds each classesWithMethods name with the EQUALS match on strings[3]; unlike the other
    * paths, these names get no ClassMatchRule2 registration.
    */
   private static void instrumentClassesWithMethods() {
      boolean flag = AgentFlags.flowFlag;
      String[] names = classesWithMethods;
      int length = names.length;
      int index = 0;

      while(index < length) {
         String name = names[index];
         InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, new StringMatch(StringMatchType.EQUALS, strings[3])), ListCollectionInterceptor.class);
         binding.enable();
         collectionInstrumentor.add(binding);
         ++index;
         if (flag) {
            break;
         }
      }

   }

   /**
    * Builds the ListCollectionInterceptor bindings. For example, with cPrimaryNames null and two
    * cSecondaryNames, the bindings added are collectionSubstring2, each commonClasses name, then
    * the two secondary names, each of which is also registered in the registry. With cPrimaryNames
    * holding one name, only that name is registered and bound, and the method returns while
    * flowFlag is false.
    */
   private static void instrumentListCollections() {
      boolean flag = AgentFlags.flowFlag;
      String[] primary = cPrimaryNames.get();
      // explicitly configured class names replace the defaults
      if (null != primary && primary.length > 0) {
         String[] names = primary;
         int length = names.length;
         int index = 0;

         while(index < length) {
            String name = names[index];
            agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, new StringMatch(StringMatchType.EQUALS, strings[3])), ListCollectionInterceptor.class);
            binding.enable();
            collectionInstrumentor.add(binding);
            ++index;
            if (flag) {
               break;
            }
         }

         // Only a false flowFlag leaves here, skipping the built-in bindings; with flowFlag true
         // control falls through and the defaults are added as well.
         if (!flag) {
            return;
         }
      }

      // The same STARTSWITH rule on strings[2] is also registered by instrumentMapCollections,
      // startCapture and both field-capture methods, and each removal method unregisters it again.
      agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.STARTSWITH, strings[2])));
      InterceptorBinding defaultBinding = new InterceptorBinding(new ClassMatchRule(collectionSubstring2, new StringMatch(StringMatchType.EQUALS, strings[3])), ListCollectionInterceptor.class);
      defaultBinding.enable();
      collectionInstrumentor.add(defaultBinding);
      String[] common = commonClasses;
      int commonLength = common.length;
      int commonIndex = 0;

      while(commonIndex < commonLength) {
         String name = common[commonIndex];
         InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, new StringMatch(StringMatchType.EQUALS, strings[3])), ListCollectionInterceptor.class);
         binding.enable();
         collectionInstrumentor.add(binding);
         ++commonIndex;
         if (flag) {
            break;
         }
      }

      // A null list skips this block; an empty array is caught by the index check at the top of
      // the do loop, so no iteration runs.
      String[] secondary = cSecondaryNames.get();
      if (secondary != null) {
         String[] names = secondary;
         int length = names.length;
         int index = 0;

         do {
            if (index >= length) {
               break;
            }

            String name = names[index];
            agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, new StringMatch(StringMatchType.EQUALS, strings[3])), ListCollectionInterceptor.class);
            binding.enable();
            collectionInstrumentor.add(binding);
            ++index;
         } while(!flag);
      }

   }

   /**
    * Mirrors instrumentListCollections for MapCollectionInterceptor, using dPrimaryNames,
    * collectionSubstring, collectionsList and dSecondaryNames.
    */
   private static void instrumentMapCollections() {
      boolean flag = AgentFlags.flowFlag;
      String[] primary = dPrimaryNames.get();
      // explicitly configured class names replace the defaults
      if (null != primary && primary.length > 0) {
         String[] names = primary;
         int length = names.length;
         int index = 0;

         while(index < length) {
            String name = names[index];
            agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, new StringMatch(StringMatchType.EQUALS, strings[3])), MapCollectionInterceptor.class);
            binding.enable();
            collectionInstrumentor.add(binding);
            ++index;
            if (flag) {
               break;
            }
         }

         if (!flag) {
            return;
         }
      }

      agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.STARTSWITH, strings[2])));
      InterceptorBinding defaultBinding = new InterceptorBinding(new ClassMatchRule(collectionSubstring, new StringMatch(StringMatchType.EQUALS, strings[3])), MapCollectionInterceptor.class);
      defaultBinding.enable();
      collectionInstrumentor.add(defaultBinding);
      // These are the names init already registered, so here they only get bindings and no new
      // registry rule.
      String[] collections = collectionsList;
      int collectionsLength = collections.length;
      int collectionsIndex = 0;

      while(collectionsIndex < collectionsLength) {
         String name = collections[collectionsIndex];
         InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, new StringMatch(StringMatchType.EQUALS, strings[3])), MapCollectionInterceptor.class);
         binding.enable();
         collectionInstrumentor.add(binding);
         ++collectionsIndex;
         if (flag) {
            break;
         }
      }

      String[] secondary = dSecondaryNames.get();
      if (secondary != null) {
         String[] names = secondary;
         int length = names.length;
         int index = 0;

         do {
            if (index >= length) {
               break;
            }

            String name = names[index];
            agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, new StringMatch(StringMatchType.EQUALS, strings[3])), MapCollectionInterceptor.class);
            binding.enable();
            collectionInstrumentor.add(binding);
            ++index;
         } while(!flag);
      }

   }

   /**
    * Begins and commits the collection session with no bindings added before unregistering rules.
    * If begin or commit throws, the three removal calls are skipped and only strings[13] is
    * logged.
    */
   public static void stop() {
      logger.info(strings[12]);

      try {
         collectionInstrumentor.begin();
         collectionInstrumentor.commit();
         removeMapCollectionRules();
         removeListCollectionRules();
         removeExtraCollectionRules();
      } catch (InstrumentationException e) {
         e.log(logger, CollectionCaptureRules.class.getSimpleName() + strings[13]);
      }

   }

   /**
    * Unregisters the STARTSWITH rule, then EQUALS rules for collectionsList, secondary and primary
    * names. It reads the lists current at call time, so names replaced through a setter since
    * start are not the ones unregistered.
    */
   public static void removeMapCollectionRules() {
      boolean flag = AgentFlags.flowFlag;
      agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.STARTSWITH, strings[2])));
      String[] collections = collectionsList;
      int collectionsLength = collections.length;
      int collectionsIndex = 0;

      while(collectionsIndex < collectionsLength) {
         String name = collections[collectionsIndex];
         agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
         ++collectionsIndex;
         if (flag) {
            break;
         }
      }

      String[] secondary = dSecondaryNames.get();
      if (secondary != null) {
         String[] names = secondary;
         int length = names.length;
         int index = 0;

         do {
            if (index >= length) {
               break;
            }

            String name = names[index];
            agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            ++index;
         } while(!flag);
      }

      // Primary names are unregistered whenever the list is non-null, whether or not start used
      // them; an empty array returns at once.
      String[] primary = dPrimaryNames.get();
      if (null != primary) {
         String[] names = primary;
         int length = names.length;
         int index = 0;

         do {
            if (index >= length) {
               return;
            }

            String name = names[index];
            agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            ++index;
         } while(!flag);
      }

   }

   /**
    * Same pattern as removeMapCollectionRules for the list path: the STARTSWITH rule, then an
    * EQUALS rule for each commonClasses name, then cSecondaryNames and cPrimaryNames.
    */
   public static void removeListCollectionRules() {
      boolean flag = AgentFlags.flowFlag;
      agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.STARTSWITH, strings[2])));
      String[] common = commonClasses;
      int commonLength = common.length;
      int commonIndex = 0;

      while(commonIndex < commonLength) {
         String name = common[commonIndex];
         agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
         ++commonIndex;
         if (flag) {
            break;
         }
      }

      String[] secondary = cSecondaryNames.get();
      if (secondary != null) {
         String[] names = secondary;
         int length = names.length;
         int index = 0;

         do {
            if (index >= length) {
               break;
            }

            String name = names[index];
            agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            ++index;
         } while(!flag);
      }

      String[] primary = cPrimaryNames.get();
      if (null != primary) {
         String[] names = primary;
         int length = names.length;
         int index = 0;

         do {
            if (index >= length) {
               return;
            }

            String name = names[index];
            agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            ++index;
         } while(!flag);
      }

   }

   public static void removeExtraCollectionRules() {
   }

   /**
    * Clears the global disable flag and registers the STARTSWITH rule before the session begins,
    * so if begin throws, both changes stay in place. One CaptureRuleSet instance is passed as the
    * BaseInterceptor to every binding in this phase. With enableBindings false, bindings are still
    * added to the session but are not enabled.
    */
   public static void startCapture(boolean enableBindings) {
      logger.info(strings[0]);
      FastInterceptorClassRegistryBoot.setDisableCollectionCaptureInstrumentation(false);
      agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.STARTSWITH, strings[2])));

      try {
         instanceInstrumentor.begin();
         CaptureRuleSet captureRules = new CaptureRuleSet(true, true);
         captureBFields(captureRules, enableBindings);
         captureCbFields(captureRules, enableBindings);
         captureClassesWithMethods(captureRules, enableBindings);
         instanceInstrumentor.commit();
      } catch (InstrumentationException e) {
         e.log(logger, CollectionCaptureRules.class.getSimpleName() + strings[1]);
      }

   }

   /**
    * Binds each classesWithMethods name to FieldCollectionInterceptor through the shared rule;
    * like instrumentClassesWithMethods, it registers no registry rule for these names.
    */
   private static void captureClassesWithMethods(BaseInterceptor rule, boolean enableBindings) {
      boolean flag = AgentFlags.flowFlag;
      String[] names = classesWithMethods;
      int length = names.length;
      int index = 0;

      while(index < length) {
         String name = names[index];
         InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, rule), FieldCollectionInterceptor.class);
         if (enableBindings) {
            binding.enable();
         }

         instanceInstrumentor.add(binding);
         ++index;
         if (flag) {
            break;
         }
      }

   }

   private static void removeExtraCaptureRules() {
   }

   /**
    * Same primary, default and secondary order as the collection paths, applied to the b lists.
    * The default binding is a ClassMatchRule3 on strings[14] with three matchers added in turn: an
    * EQUALS name match on strings[14], a DefaultMatcher and an AllInstancesSelector.
    */
   private static void captureBFields(BaseInterceptor rule, boolean enableBindings) {
      boolean flag = AgentFlags.flowFlag;
      String[] primary = bPrimaryNames.get();
      // explicitly configured class names replace the defaults
      if (null != primary && primary.length > 0) {
         String[] names = primary;
         int length = names.length;
         int index = 0;

         while(index < length) {
            String name = names[index];
            agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, rule), FieldCollectionInterceptor.class);
            if (enableBindings) {
               binding.enable();
            }

            instanceInstrumentor.add(binding);
            ++index;
            if (flag) {
               break;
            }
         }

         // As on the collection paths, a non-empty primary list returns here only while flowFlag
         // is false.
         if (!flag) {
            return;
         }
      }

      agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.STARTSWITH, strings[2])));
      ClassMatchRule fieldRule = new ClassMatchRule3(strings[14], rule);
      fieldRule.addMatcher(new NameMatchRule(new StringMatch(StringMatchType.EQUALS, strings[14])));
      fieldRule.addMatcher(new DefaultMatcher());
      fieldRule.addMatcher(new AllInstancesSelector());
      InterceptorBinding defaultBinding = new InterceptorBinding(fieldRule, FieldCollectionInterceptor.class);
      if (enableBindings) {
         defaultBinding.enable();
      }

      instanceInstrumentor.add(defaultBinding);
      String[] secondary = bSecondaryNames.get();
      if (secondary != null) {
         String[] names = secondary;
         int length = names.length;
         int index = 0;

         // The return inside this loop ends the method, just as reaching the end of the loop
         // would.
         do {
            if (index >= length) {
               return;
            }

            String name = names[index];
            agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, rule), FieldCollectionInterceptor.class);
            if (enableBindings) {
               binding.enable();
            }

            instanceInstrumentor.add(binding);
            ++index;
         } while(!flag);
      }

   }

   /**
    * Identical to captureBFields except that it reads the cb lists and builds its default
    * ClassMatchRule3 on strings[11].
    */
   private static void captureCbFields(BaseInterceptor rule, boolean enableBindings) {
      boolean flag = AgentFlags.flowFlag;
      String[] primary = cbPrimaryNames.get();
      // explicitly configured class names replace the defaults
      if (null != primary && primary.length > 0) {
         String[] names = primary;
         int length = names.length;
         int index = 0;

         while(index < length) {
            String name = names[index];
            agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, rule), FieldCollectionInterceptor.class);
            if (enableBindings) {
               binding.enable();
            }

            instanceInstrumentor.add(binding);
            ++index;
            if (flag) {
               break;
            }
         }

         if (!flag) {
            return;
         }
      }

      agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.STARTSWITH, strings[2])));
      ClassMatchRule fieldRule = new ClassMatchRule3(strings[11], rule);
      fieldRule.addMatcher(new NameMatchRule(new StringMatch(StringMatchType.EQUALS, strings[11])));
      fieldRule.addMatcher(new DefaultMatcher());
      fieldRule.addMatcher(new AllInstancesSelector());
      InterceptorBinding defaultBinding = new InterceptorBinding(fieldRule, FieldCollectionInterceptor.class);
      if (enableBindings) {
         defaultBinding.enable();
      }

      instanceInstrumentor.add(defaultBinding);
      String[] secondary = cbSecondaryNames.get();
      if (secondary != null) {
         String[] names = secondary;
         int length = names.length;
         int index = 0;

         do {
            if (index >= length) {
               return;
            }

            String name = names[index];
            agentContext.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, rule), FieldCollectionInterceptor.class);
            if (enableBindings) {
               binding.enable();
            }

            instanceInstrumentor.add(binding);
            ++index;
         } while(!flag);
      }

   }

   /**
    * Mirrors stop for the field-capture session: an empty begin/commit pair, then removal of the b
    * and cb rules, with strings[5] logged on failure. It leaves the global disable flag as it is;
    * pauseInstrumentation sets it.
    */
   public static void shutdown() {
      logger.info(strings[4]);

      try {
         instanceInstrumentor.begin();
         instanceInstrumentor.commit();
         removeBFieldRules();
         removeCbFieldRules();
         removeExtraCaptureRules();
      } catch (InstrumentationException e) {
         e.log(logger, CollectionCaptureRules.class.getSimpleName() + strings[5]);
      }

   }

   /**
    * Only sets the global disable flag; the registry rules and both sessions stay as they are, and
    * the next startCapture clears the flag again.
    */
   public static void pauseInstrumentation() {
      logger.info(strings[10]);
      FastInterceptorClassRegistryBoot.setDisableCollectionCaptureInstrumentation(true);
   }

   /**
    * Unregisters the STARTSWITH rule, then secondary names, then primary names only when that list
    * is non-empty; like the other removal methods, it reads the lists current at call time.
    */
   private static void removeBFieldRules() {
      boolean flag = AgentFlags.flowFlag;
      agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.STARTSWITH, strings[2])));
      String[] secondary = bSecondaryNames.get();
      if (secondary != null) {
         String[] names = secondary;
         int length = names.length;
         int index = 0;

         do {
            if (index >= length) {
               break;
            }

            String name = names[index];
            agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            ++index;
         } while(!flag);
      }

      String[] primary = bPrimaryNames.get();
      if (null != primary && primary.length > 0) {
         String[] names = primary;
         int length = names.length;
         int index = 0;

         do {
            if (index >= length) {
               return;
            }

            String name = names[index];
            agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            ++index;
         } while(!flag);
      }

   }

   /**
    * Same as removeBFieldRules, applied to cbSecondaryNames and cbPrimaryNames.
    */
   private static void removeCbFieldRules() {
      boolean flag = AgentFlags.flowFlag;
      agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.STARTSWITH, strings[2])));
      String[] secondary = cbSecondaryNames.get();
      if (secondary != null) {
         String[] names = secondary;
         int length = names.length;
         int index = 0;

         do {
            if (index >= length) {
               break;
            }

            String name = names[index];
            agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            ++index;
         } while(!flag);
      }

      String[] primary = cbPrimaryNames.get();
      if (null != primary && primary.length > 0) {
         String[] names = primary;
         int length = names.length;
         int index = 0;

         do {
            if (index >= length) {
               return;
            }

            String name = names[index];
            agentContext.getClassMatchRegistry().unregister(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, name)));
            ++index;
         } while(!flag);
      }

   }

   /**
    * toCharArray returns a fresh array, so decode can change it in place without affecting the
    * literal; only a one-character input gets the extra XOR with 5, and any other length passes
    * through unchanged.
    */
   private static char[] toChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 5);
      }

      return chars;
   }

   // XOR-decodes an obfuscated string constant with a repeating five-value key
   private static String decode(char[] chars) {
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         int key;
         // The key depends only on index % 5, so positions 0, 5, 10 and so on share one key;
         // because XOR undoes itself, running decode twice on the same array gives back its input.
         switch(index % 5) {
            case 0:
               key = 16;
               break;
            case 1:
               key = 21;
               break;
            case 2:
               key = 100;
               break;
            case 3:
               key = 98;
               break;
            default:
               key = 5;
               break;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      // intern() makes equal decoded results share one String instance across the class.
      return (new String(chars)).intern();
   }
}
