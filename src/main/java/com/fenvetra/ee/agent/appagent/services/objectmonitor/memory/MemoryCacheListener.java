/*
 * Turns objects reported by the static field watcher that MemoryCacheMonitor builds into memory
 * records. For a reported class and member, recordObject looks up the configuration id registered
 * in ThresholdLookup and applies that cache configuration to the object's runtime class through
 * the cache registry. It then settles on a name and hands the memory manager a MemoryObjectInfo
 * tagged with the id. Reports with no registered id are ignored, and the string table is filled
 * once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationEntry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.util.ObjectRecorder;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.HashMap;
import java.util.Map;

class MemoryCacheListener implements ObjectRecorder
{

    final MemoryCacheMonitor owner;

    /**
     * Filled by the static block: index 0 prefixes the missing-name warning, 1 and 2 form the one
     * attribute pair, and 3 is the record identifier.
     */
    private static final String[] strings;

    static
    {
        String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        strings = decoded;
    }
    
    /**
     * Records the given object as a memory object of the cache configured
     * for the class and member name.
     * 
     * @param cacheObject
     *            The object to record
     * @param className
     *            The class the cache is defined in
     * @param methodName
     *            The member the cache is defined by
     */
    public void recordObject(Object cacheObject, String className, String methodName)
    {
        // A fresh one-entry map on every call, because the map is stored in the record built below
        // rather than copied.
        Map<String, String> fieldMetaInfo = new HashMap<String, String>(1);
        fieldMetaInfo.put(MemoryCacheListener.strings[1], MemoryCacheListener.strings[2]);
        
        // A null id means no registered entry matches this class and member, so nothing is
        // recorded and no warning is logged.
        Long id = ThresholdLookup.findId(className, methodName);
        if (null!=id){
            ConfigurationEntry entry = ThresholdLookup.get(id);
            
            // Uses the object's runtime class, which may be a subclass of the class the cache was
            // declared in.
            ObjectMonitorService.getMonitorCore().getMemoryMonitor().getCacheRegistry().applyConfiguration(entry.getConfiguration(), cacheObject.getClass());
    
            String name = entry
                    .getConfiguration().getCacheObject().getIdentifyingName();
            // Falls back to the simple class name when the configuration has no identifying name
            // and logs a warning; the chosen name is then used as both name and display name.
            if(StringUtils.isEmpty(name)) {
                name = cacheObject.getClass().getSimpleName();
                MemoryCacheMonitor.getLogger().warn(MemoryCacheListener.strings[0] + name + "");
            }
            
            ObjectMonitorService.getMemoryManager().addRecord(
                    new MemoryObjectInfo(cacheObject, name, name,
                            MemoryCacheListener.strings[3], fieldMetaInfo, id, ApplicationDiagnosticDataType.MEMORY));
        }
    }
    
    private MemoryCacheListener(MemoryCacheMonitor owner)
    {
        this.owner = owner;
    }

    /**
     * Package-visible constructor used by MemoryCacheMonitor, which passes a null marker; it
     * delegates to the private constructor.
     */
    MemoryCacheListener(MemoryCacheMonitor owner, AccessMarker marker)
    { 
        this(owner);
    }

    // Reverses the XOR encoding of the string table.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with a key chosen by its position modulo 5, cycling 127, 40,
            // 21, 8, 90; index 7 gives 7 % 5 = 2 and key 21.
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
