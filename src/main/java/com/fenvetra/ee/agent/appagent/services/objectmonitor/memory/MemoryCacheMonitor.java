/*
 * Turns custom cache configurations into monitoring: exit instrumentation for method and
 * constructor targets, entries in ThresholdLookup, and a delimited list of static fields for a
 * StaticFieldWatcher whose recorder is a MemoryCacheListener. With flush set,
 * updateCacheConfigurations refreshes the ThresholdLookup entries. Otherwise registerCacheRules
 * rebuilds the hooks inside a begin/commit session, then updates the watched fields, prunes stale
 * entries and clears the cache registry's tracked objects. start and stop only drive the watcher,
 * and the constructor binds both interceptor classes by name before any hook refers to them.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ExitInstrumentation;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationEntry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdLookup;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.StaticFieldWatcher;
import com.fenvetra.ee.controller.api.dto.ClassFieldDefinition;
import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class MemoryCacheMonitor
{

    /**
     * Indexes 0 and 3 are suffixes for the rebuild and reload error logs, 1 separates static field
     * entries in the watcher string, and 2 is passed into each MemoryCacheState.
     */
    private static final String[] strings = {
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))
        };

    /**
     * Shared with MemoryCacheListener through getLogger.
     */
    private static final Logger LOG = Logger.getLogger(decode(toChars("")));

    /**
     * Collects exit hooks between begin and commit.
     */
    InstrumentationSession bciEngine;
    /**
     * Receives the enabled static fields as one delimited string and is built with a
     * MemoryCacheListener as its recorder.
     */
    StaticFieldWatcher configWatcher;

    /**
     * Registers AbstractExitInterceptor and Settings under their class names in
     * InterceptorClassRegistryBoot; these are the two classes registerCacheRules picks as
     * interceptors.
     */
    public MemoryCacheMonitor(final Logger log, AgentContext context,
            Scheduler scheduler)
    {
        this.bciEngine = new InstrumentationSession(log, context);
        this.configWatcher = new StaticFieldWatcher(
                context, scheduler, new MemoryCacheListener(this, null));
        
        InterceptorClassRegistryBoot.bindClass(AbstractExitInterceptor.class.getName(), AbstractExitInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(Settings.class.getName(), Settings.class);
    }
    
    /**
     * Applies the given cache configurations. With flush set, only the
     * configuration registry is updated; otherwise the instrumentation
     * rules are rebuilt.
     * @param cacheData
     *          The custom cache configurations.
     * @param flush
     */
    public void updateCacheConfigurations(CustomCacheConfiguration[] cacheData, boolean flush)
    {
        boolean toggle = AgentCounters.toggle; 
        if (flush)
        {
            // Ids seen in this batch; memory-structure entries outside it are removed afterwards,
            // so ids {1, 2, 3} before and {2, 3} now drops entry 1.
            Set<Long> newTxNodeIds = new HashSet<Long>(cacheData.length);
            
            for(CustomCacheConfiguration cacheConfig : cacheData)
            {
                long id = cacheConfig.getId();
                newTxNodeIds.add(id);
                POJOObjectConfiguration cacheObject = cacheConfig.getCacheObject();
                // Method and constructor targets are registered by id, and the configuration's
                // enabled flag fills both boolean slots of the entry.
                if (cacheObject.isMethod() || cacheObject.isConstructor())
                {
                    ConfigurationEntry entry = new ConfigurationEntry(
                            id, 
                            cacheConfig.isEnabled(), 
                            cacheConfig.isEnabled(), 
                            ConfigurationInfo.Type.MEMORY_STRUCTURE, cacheConfig);
                    
                    ThresholdLookup.register(entry);
                    if (!toggle)
                    {
                        continue;
                    }
                }
                    
                // Static field targets are also registered with their declaring class and field
                // name.
                if (cacheObject.isStaticField()){
                    ClassFieldDefinition fieldDef = cacheObject
                            .getClassField();
                    
                    ConfigurationEntry entry = new ConfigurationEntry(
                            id, 
                            cacheConfig.isEnabled(), 
                            cacheConfig.isEnabled(), 
                            ConfigurationInfo.Type.MEMORY_STRUCTURE, cacheConfig);
                    
                    ThresholdLookup.registerStaticField(entry, fieldDef.getClassName(), fieldDef.getStaticFieldName());
                }
                if (toggle)
                {
                    break;
                }
            }
            
            // Remove any that are not in new set
            ThresholdLookup.removeMissing(newTxNodeIds, ConfigurationInfo.Type.MEMORY_STRUCTURE);
            if (!toggle)
            {
                return;
            }
        }
        // The non-flush path rebuilds instrumentation as well as the registrations.
        this.registerCacheRules(cacheData);
        
    }

    /**
     * Builds the instrumentation rules for the given cache definitions and
     * registers the configured static fields.
     * @param cacheData 
     */
    private void registerCacheRules(CustomCacheConfiguration[] cacheData)
    {
        boolean toggle = AgentCounters.toggle; 
        Set<Long> newTxNodeIds = new HashSet<Long>(cacheData.length);

        try
        {
            // If begin, add or commit throws InstrumentationException, the watcher update, pruning
            // and clearing below are all skipped and the exception is only logged.
            bciEngine.begin();

            StringBuilder staticFieldStr = new StringBuilder();
            // The first appended field gets no separator and later ones are preceded by
            // strings[1], so two enabled fields A.x and B.y give A#x, separator, B#y.
            String fieldDelim = "";
            for(CustomCacheConfiguration cacheConfig : cacheData)
            {
                long id = cacheConfig.getId();
                newTxNodeIds.add(id);
                Class interceptorClazz;
                POJOObjectConfiguration cacheObject = cacheConfig.getCacheObject();
                
                if (cacheObject.isMethod() || cacheObject.isConstructor())
                {
                    
                    // Disabled method or constructor targets get no hook but are still registered
                    // below, with enabled set to false.
                    if (cacheConfig.isEnabled()){
                        
                        // A constructor target takes AbstractExitInterceptor and a method target
                        // takes Settings, unless AgentCounters.toggle is set, in which case both
                        // take Settings; the single & evaluates both operands.
                        if (!toggle & !cacheObject.isMethod()){
                            interceptorClazz = AbstractExitInterceptor.class;
                        }else{
                            interceptorClazz = Settings.class;
                        }
                        
                        POJOMethodDefinition pojoMethodDefnition = cacheObject
                        .getPojoMethod();
        
                        // The hook matches on match type, class, method name and parameter types,
                        // and names the chosen interceptor class.
                        ExitInstrumentation exitHook = new ExitInstrumentation(
                                pojoMethodDefnition.getMatchType(),
                                pojoMethodDefnition.getClassName(),
                                pojoMethodDefnition.getMethodName(),
                                pojoMethodDefnition.getMethodParameterTypes(),
                                interceptorClazz);
                        
                        // The state given to the hook carries the identifying name, a fixed label
                        // from the string table, the id and the full configuration.
                        exitHook.setState(new MemoryCacheState(
                                cacheObject.getIdentifyingName(), MemoryCacheMonitor.strings[2],
                                cacheConfig.getId(), cacheConfig));
                        bciEngine.add(exitHook);
                    }

                    ConfigurationEntry entry = new ConfigurationEntry(
                            id, 
                            cacheConfig.isEnabled(), 
                            cacheConfig.isEnabled(), 
                            ConfigurationInfo.Type.MEMORY_STRUCTURE, cacheConfig);
                    
                    ThresholdLookup.register(entry);
                    if (!toggle)
                    {
                        continue;
                    }
                }
                
                 
                if (cacheObject.isStaticField()){
                    ClassFieldDefinition fieldDef = cacheObject
                            .getClassField();
                    
                    // Only enabled static fields go into the watcher string; disabled ones are
                    // still registered below.
                    if (cacheConfig.isEnabled()){
                        staticFieldStr.append(fieldDelim);
                        // Each entry has the form ClassName#fieldName.
                        staticFieldStr.append(fieldDef.getClassName()).append('#')
                                      .append(fieldDef.getStaticFieldName());
                    
                        fieldDelim = MemoryCacheMonitor.strings[1];
                    }
                   
                    
                    ConfigurationEntry entry = new ConfigurationEntry(
                            id, 
                            cacheConfig.isEnabled(), 
                            cacheConfig.isEnabled(), 
                            ConfigurationInfo.Type.MEMORY_STRUCTURE, cacheConfig);
                    
                    ThresholdLookup.registerStaticField(entry, fieldDef.getClassName(), fieldDef.getStaticFieldName());
                }
                if (toggle)
                {
                    break;
                }
                
            }

            // Hooks are committed before the watcher is given the field list; with no enabled
            // static fields that list is empty.
            bciEngine.commit();
            configWatcher.setStaticFields(staticFieldStr.toString());
            
            ThresholdLookup.removeMissing(newTxNodeIds, ConfigurationInfo.Type.MEMORY_STRUCTURE);
            // Reached only after a successful commit; it resets what the cache registry tracks.
            ObjectMonitorService.getMonitorCore().getMemoryMonitor().getCacheRegistry()
                    .clearTracked();
        }
        catch (InstrumentationException e)
        {
            // Logged with the simple class name plus a suffix, and the exception is not rethrown.
            e.log(LOG, getClass().getSimpleName() + MemoryCacheMonitor.strings[0]);
        }
    }


    /**
     * Opens and commits a session without adding any hooks; an InstrumentationException is logged,
     * not thrown.
     */
    public void reloadInterceptors()
    {
        try
        {
            this.bciEngine.begin();

            this.bciEngine.commit();
            
        }
        catch (InstrumentationException e)
        {
            e.log(LOG, this.getClass().getSimpleName()
                    + MemoryCacheMonitor.strings[3]);
        }
    }

    public void start()
    {
        this.configWatcher.start();
    }
    
    public void stop()
    {
        this.configWatcher.stop();
    }

    /**
     * Package-visible so that MemoryCacheListener logs through the same logger.
     */
    static Logger getLogger()
    {
        return LOG;
    }

    // First step of decoding the string table.
    private static char[] toChars(String encoded)
    {
        // Only a one-character string gets an extra XOR with 0x57 here; decode then applies key 63
        // at index 0 as well.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x57;
        }
        return chars;
    }

    // Reverses the XOR encoding of the string table.
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys cycle 63, 48, 78, 95, 87 by position modulo 5; index 9 gives 9 % 5 = 4 and key
            // 87. The decoded text is interned.
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
