/*
 * Identifies a service endpoint by name, type and a subtype flag, and serves as an equality and
 * hash key. equals compares those three fields, and hashCode returns a value computed once in the
 * constructor from the same three. The key also carries a LongCounter whose value callers set
 * through setCounterValue. That counter takes no part in equality, so two keys with different
 * counter values are still equal. counterSet records whether a value has been stored since
 * construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.LongCounter;

/**
 * Identifies a service endpoint by name, type and subtype flag, and holds
 * the counter value for that service endpoint.
 *
 */
public class ServiceEndpointKey {

    /**
     * The three identity fields are final, so the hash cached at construction stays valid for the
     * key's life.
     */
    private final String name;
    private final ServiceEndpointType type;
    private final boolean includeSubtypes;
    private final int cachedHash;
    private final LongCounter counter;
    /**
     * Starts false and becomes true on the first non-null setCounterValue; nothing resets it.
     */
    private boolean counterSet;
    private static final String[] decodedStrings = new String[5];
    
    static {
    	decodedStrings[0] = decode("");
    	decodedStrings[1] = decode("");
    	decodedStrings[2] = decode("");
    	decodedStrings[3] = decode("");
    	decodedStrings[4] = decode("");
    }
    
    /**
     * includeSubtypes defaults to false.
     */
    public ServiceEndpointKey( String name, ServiceEndpointType type ) {
        this( name, type, false );
    }
    
    public ServiceEndpointKey( String name, ServiceEndpointType type, boolean includeSubtypes ) {
        int flowCounter = AgentFlags.counter;
        
        counterSet = false;
        
        // Rejects a null name or type before the hash calculation below dereferences them.
        if( name == null || type == null ) {
            throw new IllegalArgumentException(decodedStrings[0]);
        }

        // Each key gets its own counter, so equal keys do not share a counter value.
        counter = new LongCounter();

        this.name = name;
        this.type = type;
        this.includeSubtypes = includeSubtypes;
        
        // Seeded with 17 and stepped by 31 per field; a name with hash 97 gives 31 × 17 + 97 = 624
        // after the first step.
        int tmpCachedHashCode = 17;
        
        // precalculate the hashcode 
        tmpCachedHashCode = 31 * tmpCachedHashCode + name.hashCode();
        tmpCachedHashCode = 31 * tmpCachedHashCode + type.hashCode();
        // Boolean.hashCode is 1231 for true and 1237 for false, so keys differing only in the flag
        // hash differently.
        tmpCachedHashCode = 31 * tmpCachedHashCode + new Boolean( includeSubtypes ).hashCode();
        
        cachedHash = tmpCachedHashCode;
        
        if (AgentFlags.flag) {
            flowCounter++;
            AgentFlags.counter = flowCounter;
        }
    }
    
    public String getName() {
        return name;
    }
    
    public String getKey() {
        return name + "" + type;
    }
    
    public String getTypeName() {
        return ConstantKeys.toName(type, type);
    }
    
    public ServiceEndpointType getType() {
        return type;
    }
    
    public boolean isIncludeSubtypes() {
        return includeSubtypes;
    }
    
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) 
            return true;
        
        if( !(obj instanceof ServiceEndpointKey ) ) 
            return false;
        
        ServiceEndpointKey cObj = (ServiceEndpointKey) obj;
        
        // Compares exactly the fields hashed in the constructor, keeping equals and hashCode
        // consistent; the counter is ignored.
        return type.equals( cObj.getType() ) && 
               name.equals( cObj.getName() ) &&
               includeSubtypes == cObj.isIncludeSubtypes();
    }
    
    public Long getCounterValue() {
        return counter.get();
    }
    
    /**
     * A null value changes nothing, leaving counterSet as it was.
     */
    public void setCounterValue( Long value ) {
        if( value == null ) {
            return;
            }
        
        counter.set( value.longValue() );
        counterSet = true;
    }
    
    public boolean isCounterSet() {
        return counterSet;
    }
    
    @Override
    public int hashCode() {
        return cachedHash;
    }
    
    @Override
    public String toString() {
        return decodedStrings[1] + name + decodedStrings[2] + ConstantKeys.toName(type, type) + decodedStrings[4] + includeSubtypes + decodedStrings[3];
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 116;
                break;
            case 1:
                key = 76;
                break;
            case 2:
                key = 64;
                break;
            case 3:
                key = 84;
                break;
            default:
                key = 4;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
