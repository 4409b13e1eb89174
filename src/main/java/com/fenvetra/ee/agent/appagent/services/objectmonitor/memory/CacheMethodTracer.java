/*
 * Works out which class in an object's hierarchy answers to the get-from-cache and set-to-cache
 * methods named in a custom cache configuration, then turns those resolved methods into
 * interceptor bindings and class match rules that the agent context adds or removes before
 * retransforming the classes. registerObject is the entry point: it handles a class once until
 * clearTracked empties the cache, takes a configuration from the object's monitored id or from
 * CacheConfigInterceptor bindings at an invocation site, and passes it to applyConfiguration.
 * Resolution writes the found class name into the method definitions themselves. addInterceptors
 * and removeInterceptors later read those names and skip definitions whose name is null, so
 * resolution must run before them to have any effect.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationEntry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdLookup;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CacheMethodTracer {
   private static final Logger log;
   private final AgentContext instrumentationService;
   /**
    * Memory manager captured at construction; addInterceptors and removeInterceptors use it to map
    * event ids to the ids ThresholdLookup understands, while registerObject asks
    * ObjectMonitorService for the manager on every call.
    */
   private MemoryObjectMonitor objectIdTracker;
   /**
    * Keys are classes registerObject has already handled; the value is always placeholder, so only
    * the presence of a key matters.
    */
   private ConcurrentMap<Class, Object> classCache;
   /**
    * Shared non-null sentinel stored as the map value, needed because ConcurrentHashMap does not
    * accept null values.
    */
   private static Object placeholder;
   /**
    * Filled once in the static initializer; some entries are log message prefixes and others are
    * compared with configured parameter type names to pick primitive Class objects.
    */
   private static final String[] encodedStrings;

   /**
    * Binds one GetFromCacheInterceptor and one SetToCacheInterceptor instance, the two interceptor
    * classes that addInterceptors later names in its bindings.
    */
   public CacheMethodTracer(AgentContext instrumentationServiceArg) {
      boolean flowFlag = AgentFlags.flowFlag;
      this.classCache = new ConcurrentHashMap(1);
      this.instrumentationService = instrumentationServiceArg;
      this.objectIdTracker = ObjectMonitorService.getMemoryManager();
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GetFromCacheInterceptor());
      FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SetToCacheInterceptor());
      if (AgentFlags.flowCounter != 0) {
         AgentFlags.flowFlag = !flowFlag;
      }
   }

   /**
    * obj must be non-null because its class is read first. The class is marked as tracked before
    * any configuration is applied, so a later call for the same class returns at once even if
    * resolution found nothing, until clearTracked runs.
    */
   public void registerObject(Object obj, int invocationType) {
      boolean flowFlag = AgentFlags.flowFlag;
      if (this.markTracked(obj.getClass())) {
         return;
      }

      // An object with an id takes its configuration from ThresholdLookup; when the id is set, the
      // site bindings below are scanned only if flowFlag is set. A null id skips straight to the
      // site bindings.
      Long objectId = ObjectMonitorService.getMemoryManager().getObjectId(obj);
      if (null != objectId) {
         Long uid = ObjectMonitorService.getMemoryManager().getIdByKey(objectId);
         ConfigurationEntry threshold = ThresholdLookup.findById(uid);
         if (null != threshold) {
            this.applyConfiguration(threshold.getConfiguration(), obj.getClass());
         }

         if (!flowFlag) {
            return;
         }
      }

      // Only interceptors at this invocation site that are CacheConfigInterceptor instances supply
      // a configuration; all other interceptors are ignored.
      InterceptorBinding[] bindings = this.instrumentationService.getSite(invocationType).getBindings();
      int count = bindings.length;
      int index = 0;

      while(index < count) {
         InterceptorBinding binding = bindings[index];
         Interceptor interceptor = binding.getInterceptor();
         if (interceptor instanceof CacheConfigInterceptor) {
            this.applyConfiguration(((CacheConfigInterceptor)interceptor).getConfiguration(), obj.getClass());
         }

         ++index;

         if (flowFlag) {
            break;
         }
      }
   }

   /**
    * config and both of its method arrays must be non-null, because resolveMethods reads the array
    * length. Get methods are resolved before set methods, and the results are stored in the
    * definitions rather than returned.
    */
   public void applyConfiguration(CustomCacheConfiguration config, Class clazz) {
      POJOMethodDefinition[] getMethods = config.getGetFromCacheMethods();
      POJOMethodDefinition[] setMethods = config.getSetToCacheMethods();
      this.resolveMethods(clazz, getMethods);
      this.resolveMethods(clazz, setMethods);
   }

   // Finds each configured method on the class or one of its superclasses and records the declaring class name.
   private void resolveMethods(Class clazz, POJOMethodDefinition[] methods) {
      boolean flowFlag = AgentFlags.flowFlag;
      POJOMethodDefinition[] definitions = methods;
      int count = methods.length;
      int index = 0;

      while(true) {
         while(index < count) {
            POJOMethodDefinition mtd = definitions[index];
            Class searchClass = clazz;
            // A null parameter type list leaves params as an empty array, so the lookup is for a
            // no-argument method.
            String[] pTypes = mtd.getMethodParameterTypes();
            Class params[] = new Class[0];
            String className;
            if (null != pTypes) {
               params = new Class[pTypes.length];
               // cIndex is incremented before the right-hand side runs, so when a class fails to
               // load, its slot in params stays null while later types still take their own
               // positions.
               int cIndex = 0;
               String[] typeNames = pTypes;
               int typeCount = pTypes.length;
               int typeIndex = 0;

               while(typeIndex < typeCount) {
                  className = typeNames[typeIndex];

                  resolveType: {
                     try {
                        // Primitive parameter types cannot be loaded by name through a class
                        // loader, so names equal to these entries map directly to the primitive
                        // Class objects.
                        if (className.equals(encodedStrings[11])) {
                           params[cIndex++] = Integer.TYPE;
                           if (!flowFlag) {
                              break resolveType;
                           }
                        }
                        if (className.equals(encodedStrings[10])) {
                           params[cIndex++] = Double.TYPE;
                           if (!flowFlag) {
                              break resolveType;
                           }
                        }
                        if (className.equals(encodedStrings[6])) {
                           params[cIndex++] = Float.TYPE;
                           if (!flowFlag) {
                              break resolveType;
                           }
                        }
                        if (className.equals(encodedStrings[12])) {
                           params[cIndex++] = Boolean.TYPE;
                           if (!flowFlag) {
                              break resolveType;
                           }
                        }
                        if (className.equals(encodedStrings[7])) {
                           params[cIndex++] = Short.TYPE;
                           if (!flowFlag) {
                              break resolveType;
                           }
                        }
                        if (className.equals(encodedStrings[8])) {
                           params[cIndex++] = Long.TYPE;
                           if (!flowFlag) {
                              break resolveType;
                           }
                        }
                        if (className.equals(encodedStrings[5])) {
                           params[cIndex++] = Character.TYPE;
                           if (!flowFlag) {
                              break resolveType;
                           }
                        }
                        if (className.equals(encodedStrings[13])) {
                           params[cIndex++] = Byte.TYPE;
                           if (!flowFlag) {
                              break resolveType;
                           }
                        }
                        // Other names are loaded through the loader of the class being searched,
                        // so types visible only to the application resolve. A null loader means
                        // that class came from the bootstrap loader, and Class.forName is used
                        // instead.
                        ClassLoader classloader = searchClass.getClassLoader();
                        if (null != classloader) {
                           params[cIndex++] = classloader.loadClass(className);
                           if (flowFlag) {
                              params[cIndex++] = Class.forName(className);
                           }
                        } else {
                           params[cIndex++] = Class.forName(className);
                        }
                     } catch (ClassNotFoundException e) {
                        log.warn(encodedStrings[9] + e);
                     }
                  }

                  ++typeIndex;

                  if (flowFlag) {
                     break;
                  }
               }
            }

            Method m = null;

            // getMethod sees public methods, including inherited ones, and the name recorded is
            // that of the class the search was on when it succeeded. On failure the search moves
            // to the superclass until it runs out.
            while(null != searchClass) {
                try {
                   m = searchClass.getMethod(mtd.getMethodName(), params);
                   mtd.setClassName(searchClass.getName());
                   break;
                } catch (NoSuchMethodException e) {
                   searchClass = searchClass.getSuperclass();

                   if (flowFlag) {
                      break;
                   }
                }
             }

             // With no match, the class name is cleared, which makes addInterceptors and
             // removeInterceptors skip this definition.
             if (null == m) {
                log.warn(encodedStrings[4] + mtd.getMethodName());
                mtd.setClassName((String)null);
             }

            ++index;

            if (flowFlag) {
               return;
            }
         }

         return;
      }
   }

   // Returns true if the class was already recorded, otherwise records it.
   private boolean markTracked(Class clazz) {
      // The plain get avoids a write on the common already-tracked path. For a race on an
      // untracked class, putIfAbsent lets exactly one caller see null and receive false.
      if (null == this.classCache.get(clazz)) {
         return null != this.classCache.putIfAbsent(clazz, placeholder);
      } else {
         return true;
      }
   }

   /**
    * Empties the tracked set so that registerObject resolves classes again on their next
    * registration.
    */
   public void clearTracked() {
      this.classCache.clear();
   }

   /**
    * Maps event ids through objectIdTracker and ThresholdLookup; ids without a mapping or
    * configuration are skipped. Each resolved definition yields an enabled binding that matches
    * the class name and method name exactly, with the get or set interceptor class, plus a
    * class-level rule. Bindings are added to the registry before the classes are retransformed, so
    * they are in place when retransformation runs; the class matchers are added last.
    */
   public void addInterceptors(Set<Long> event) {
      boolean flowFlag = AgentFlags.flowFlag;
      List classesToInstrument = new ArrayList();
      Set interceptorBindings = new HashSet();
      Set packageBindings = new HashSet();
      Iterator<Long> iterator = event.iterator();

      while(true) {
         while(iterator.hasNext()) {
            Long eventId = iterator.next();
            Long instanceId = this.objectIdTracker.getIdByKey(eventId);
            if (null != instanceId) {
               ConfigurationEntry threshold = ThresholdLookup.findById(instanceId);
               if (null != threshold) {
                  CustomCacheConfiguration config = threshold.getConfiguration();
                  POJOMethodDefinition[] getMethodsList = config.getGetFromCacheMethods();
                  int method = getMethodsList.length;

                  int className;
                  for(className = 0; className < method; ++className) {
                     POJOMethodDefinition getDefinition = getMethodsList[className];
                     String getClassName = getDefinition.getClassName();
                     if (null != getClassName) {
                        // A class named by several definitions is added to this list more than
                        // once, because it is a List and not a Set.
                        classesToInstrument.add(getClassName);
                        ClassMatchRule getCMR = new ClassMatchRule(getClassName, new StringMatch(StringMatchType.EQUALS, getDefinition.getMethodName()));
                        InterceptorBinding binding = new InterceptorBinding(getCMR, GetFromCacheInterceptor.class);
                        binding.enable();
                        interceptorBindings.add(binding);
                        packageBindings.add(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, getClassName)));
                     }

                     if (flowFlag) {
                        break;
                     }
                  }

                  POJOMethodDefinition[] setMethodsList = config.getSetToCacheMethods();
                  method = setMethodsList.length;
                  className = 0;

                  while(true) {
                     if (className >= method) {
                        break;
                     }

                     POJOMethodDefinition setDefinition = setMethodsList[className];
                     String setClassName = setDefinition.getClassName();
                     if (null != setClassName) {
                        classesToInstrument.add(setClassName);
                        ClassMatchRule setCMR = new ClassMatchRule(setClassName, new StringMatch(StringMatchType.EQUALS, setDefinition.getMethodName()));
                        InterceptorBinding setBinding = new InterceptorBinding(setCMR, SetToCacheInterceptor.class);
                        setBinding.enable();
                        interceptorBindings.add(setBinding);
                        packageBindings.add(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, setClassName)));
                     }

                     ++className;

                     if (flowFlag) {
                        break;
                     }
                  }
               }
            }

            if (flowFlag) {
               break;
            }
         }

         // A failure in registering, retransforming or adding matchers is logged together with the
         // class list and is not rethrown, so the caller cannot tell that instrumentation failed.
         try {
            this.instrumentationService.getInterceptorRegistry().addBindings(interceptorBindings);
            this.instrumentationService.retransformClasses((String[])classesToInstrument.toArray(new String[classesToInstrument.size()]));
            this.instrumentationService.getClassMatchers().addAll(packageBindings);
            if (log.isDebugEnabled()) {
               log.debug(encodedStrings[3]);
               log.debug(encodedStrings[0] + classesToInstrument + "");
            }
         } catch (Exception e) {
            log.warn(encodedStrings[2] + classesToInstrument + "", e);
         }

         return;
      }
   }

   /**
    * Rebuilds the same rules and bindings that addInterceptors built from the same definitions,
    * then takes them out in reverse order: matchers first, then registry bindings, then a
    * retransform of the classes. removeAll locates entries by equals against these freshly built
    * objects.
    */
   public void removeInterceptors(Set<Long> event) {
      boolean flowFlag = AgentFlags.flowFlag;
      List classesToInstrument = new ArrayList();
      Set interceptorBindings = new HashSet();
      Set packageBindings = new HashSet();
      Iterator<Long> iterator = event.iterator();

      while(true) {
         while(iterator.hasNext()) {
            Long eventId = iterator.next();
            Long instanceId = this.objectIdTracker.getIdByKey(eventId);
            if (null != instanceId) {
               ConfigurationEntry threshold = ThresholdLookup.findById(instanceId);
               if (null != threshold) {
                  CustomCacheConfiguration config = threshold.getConfiguration();
                  POJOMethodDefinition[] getMethodsList = config.getGetFromCacheMethods();
                  int method = getMethodsList.length;

                  int className;
                  for(className = 0; className < method; ++className) {
                     POJOMethodDefinition getDefinition = getMethodsList[className];
                     String getClassName = getDefinition.getClassName();
                     if (null != getClassName) {
                        classesToInstrument.add(getClassName);
                        ClassMatchRule getCMR = new ClassMatchRule(getClassName, new StringMatch(StringMatchType.EQUALS, getDefinition.getMethodName()));
                        InterceptorBinding binding = new InterceptorBinding(getCMR, GetFromCacheInterceptor.class);
                        binding.enable();
                        interceptorBindings.add(binding);
                        packageBindings.add(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, getClassName)));
                     }

                     if (flowFlag) {
                        break;
                     }
                  }

                  POJOMethodDefinition[] setMethodsList = config.getSetToCacheMethods();
                  method = setMethodsList.length;
                  className = 0;

                  while(true) {
                     if (className >= method) {
                        break;
                     }

                     POJOMethodDefinition setDefinition = setMethodsList[className];
                     String setClassName = setDefinition.getClassName();
                     if (null != setClassName) {
                        classesToInstrument.add(setClassName);
                        ClassMatchRule setCMR = new ClassMatchRule(setClassName, new StringMatch(StringMatchType.EQUALS, setDefinition.getMethodName()));
                        InterceptorBinding setBinding = new InterceptorBinding(setCMR, SetToCacheInterceptor.class);
                        setBinding.enable();
                        interceptorBindings.add(setBinding);
                        packageBindings.add(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, setClassName)));
                     }

                     ++className;

                     if (flowFlag) {
                        break;
                     }
                  }
               }
            }

            if (flowFlag) {
               break;
            }
         }

         try {
            this.instrumentationService.getClassMatchers().removeAll(packageBindings);
            this.instrumentationService.getInterceptorRegistry().removeBindings(interceptorBindings);
            this.instrumentationService.retransformClasses((String[])classesToInstrument.toArray(new String[classesToInstrument.size()]));
            if (log.isDebugEnabled()) {
               log.debug(encodedStrings[1]);
               log.debug(encodedStrings[0] + classesToInstrument + "");
            }
         } catch (Exception e) {
            log.warn(encodedStrings[2] + classesToInstrument + "", e);
         }

         return;
      }
   }

   /**
    * Converts the literal to a char array; only a single-character input is XOR-ed with a fixed
    * value before decodeString runs.
    */
   private static char[] prepareChars(String source) {
      char[] chars = source.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 22);
      }

      return chars;
   }

   /**
    * Modifies the given array in place, XOR-ing the character at each position with a key chosen
    * by position modulo 5 from five values, then interns the resulting string.
    */
   private static String decodeString(char[] source) {
      char[] chars = source;
      int length = source.length;

      for(int index = 0; length > index; ++index) {
         char current = chars[index];
         int key;
         switch(index % 5) {
            case 0:
               key = 44;
               break;
            case 1:
               key = 101;
               break;
            case 2:
               key = 83;
               break;
            case 3:
               key = 81;
               break;
            default:
               key = 22;
         }

         chars[index] = (char)(current ^ key);
      }

      return (new String(chars)).intern();
   }

   static {
      // Runs once at class load, before any instance exists, so the messages, the logger and the
      // sentinel are all set before any method reads them.
      encodedStrings = new String[]{decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars("")),
            decodeString(prepareChars(""))};
      log = Logger.getLogger(decodeString(prepareChars("")));
      placeholder = new Object();
   }
}
