/*
 * Concrete hotspot interceptor that inherits all tracking from AHotspotInterceptor and supplies
 * only its identity: a name and a description built at class load, and the HotspotInterceptor
 * entry of FastInterceptorClassRegistry, whose ordinal serves as the interceptor id.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class HotspotInterceptor extends AHotspotInterceptor {
    
    public HotspotInterceptor() {
    }

    private static final String NAME;
    private static final String DESCRIPTION;
    private static final FastInterceptorClassRegistry.Id ID;
    
    private static final FastInterceptorClassRegistry.Id id() {
        return FastInterceptorClassRegistry.Id.HotspotInterceptor;
    }
    
    /*****************************
     * Initialization Block
     ****************************************/
    static {
        // Each final field is assigned exactly once here, when the class initializes.
        NAME = xorToString(toXorChars(""));
        DESCRIPTION = xorToString(toXorChars(""));
        ID = id();
    }    
    
    /******************************
     * De-Obfuscation Utility Methods
     *****************************/
    private static char[] toXorChars(final String str) {
        return str.toCharArray();
    }
    
    private static int getKey(int i) {
        switch (i % 5) {
            case 0:
                return 89;
            case 1:
                return 13;
            case 2:
                return 38;
            case 3:
                return 122;
            default:
                return 25;
        }
    }
    
    private static String xorToString(final char[] chars) {
        // Each character is XORed in place with the key for its index mod 5 and the result is
        // interned; this key cycle is separate from the superclass's private one.
        for (int i = 0, length = chars.length; i < length; ++i) {
            chars[i] = (char) (chars[i] ^ getKey(i));
        }
        return new String(chars).intern();
    }
    
    @Override
    public int getInterceptorId() {
        // The ordinal depends on the declaration order of FastInterceptorClassRegistry.Id, so
        // reordering those constants changes this id.
        return ID.ordinal();
    }
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
