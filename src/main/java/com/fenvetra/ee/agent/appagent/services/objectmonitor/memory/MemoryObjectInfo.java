/*
 * Describes one monitored object for the memory manager. The object is held only through a weak
 * reference, so the record does not keep it reachable. Alongside it the record keeps its names,
 * identifier, attributes and data type, plus either a cache id (as MemoryCacheListener supplies)
 * or a collection size, collector and collection kind. Both public constructors go through the
 * private one, which captures the class name while the object is still live. toString assembles a
 * labelled summary from the string table.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.memory.MemoryCollector;
import com.fenvetra.ee.util.reflect.ClassLoaders;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MemoryObjectInfo
{

    /**
     * getObject returns null once the garbage collector clears this reference.
     */
    private WeakReference<Object> objectRef;
    private String name;
    private String className;
    private String displayName;
    private String identifier;
    /**
     * Set only by the cache-record constructor and null otherwise.
     */
    private Long cacheId;
    private ApplicationDiagnosticDataType dataType;
    private Map<String, String> attributes;
    /**
     * Stays -1 unless the collection constructor sets it.
     */
    private long collectionSize = -1L;
    private MemoryCollector collector;
    /**
     * Null for cache records; the collection constructor turns a null argument into UNKNOWN.
     */
    private MemoryInfo.COLLECTION_TYPE collectionType;

    /**
     * Field labels for toString, filled once by the static block.
     */
    private static final String[] strings;

    static
    {
        String[] decoded = new String[8];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        strings = decoded;
    }

    /** 
     * Sets the attributes shared by all constructors.
     * 
     * @param object
     *            The object to wrap; only weakly referenced.
     * @param name
     *            The logical name of the object.
     * @param displayName
     *            The logical display name of the object.
     * @param identifier
     *            The identifier of the object.
     * @param attributes
     *            Additional attributes of the object.
     * @param dataType
     *            The data gather type for this object.
     */
    private MemoryObjectInfo(Object object, String name, String displayName,
            String identifier, Map<String, String> attributes,
            ApplicationDiagnosticDataType dataType)
    {
        this.objectRef = new WeakReference<>(object);
        this.name = name;
        this.displayName = displayName;
        this.identifier = identifier;
        this.attributes = attributes;
        this.dataType = dataType;
        // Computed now because the referent may be collected later; object must not be null, since
        // getClass is called on it.
        this.className = ClassLoaders.getClassName(object.getClass());
    }
    
    public MemoryObjectInfo(Object object, String name, String displayName,
            String identifier, Map<String, String> attributes,
            Long cacheId, ApplicationDiagnosticDataType dataType)
    {
        this(object, name, displayName, identifier, attributes, dataType);
        this.cacheId = cacheId;
    }
    
    public MemoryObjectInfo(Object object, String name, String displayName,
            String identifier, Map<String, String> attributes,
            ApplicationDiagnosticDataType dataType, long collectionSize, MemoryCollector collector, MemoryInfo.COLLECTION_TYPE collectionType)
    {
        this(object, name, displayName, identifier, attributes, dataType);
        this.collectionSize = collectionSize;
        this.collector = collector;
        // A null argument becomes UNKNOWN, so isCollection and isMap both return false for it.
        this.collectionType = (null != collectionType ) ? collectionType :  MemoryInfo.COLLECTION_TYPE.UNKNOWN;
    }

    public Object getObject()
    {
        // Returns null after the object has been collected.
        return this.objectRef.get();
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public Long getCacheId()
    {
        return cacheId;
    }

    public ApplicationDiagnosticDataType getDataType()
    {
        return dataType;
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    public long getCollectionSize()
    {
        return collectionSize;
    }

    public MemoryCollector getCollector()
    {
        return collector;
    }
    
    public boolean isCollection(){
        // Also false for cache records, whose collection type is null.
        return collectionType == MemoryInfo.COLLECTION_TYPE.COLLECTION;
    }
    
    public boolean isMap(){
        return collectionType == MemoryInfo.COLLECTION_TYPE.MAP;
    }

    public String getClassName()
    {
        return this.className;
    }
    
    @Override
    public String toString()
    {
        boolean toggle = AgentCounters.toggle; 
        StringBuilder sb = new StringBuilder();
        // Opening label, then each field as a label plus its quoted value, closed with ']'.
        sb.append(strings[7]);
        
        Object obj = getObject();
        // A collected object shows a label in place of its class name.
        if(null==obj){
            sb.append(strings[3]);
            if(toggle){sb.append(strings[1]).append(ClassLoaders.getClassName(obj.getClass()));}
        }else{ 
            sb.append(strings[1]).append(ClassLoaders.getClassName(obj.getClass()));
        }
        
        sb.append(strings[2]).append(name).append('\'');
        sb.append(strings[4]).append(displayName).append('\'');
        sb.append(strings[0]).append(dataType).append('\'');
        sb.append(strings[6])
                .append(identifier)
                .append('\'');
        // Attributes use the map's own toString and are not quoted.
        sb.append(strings[5]).append(attributes);
        sb.append(']');
        String result = sb.toString();
        if (AgentCounters.counter != 0) {
            AgentCounters.toggle = !toggle;
        }
        return result;
    }

    // Reverses the XOR encoding of the string table.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys cycle 22, 58, 17, 55, 2 by position modulo 5; index 3 gives key 55, and XORing
            // again with the same key restores the character.
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
