/*
 * Builds, once during class initialization, fixed prefix lists and key-to-values maps that
 * CallStackFilter reads when matching frames. The prefix arrays are consulted by position, while
 * the maps pair a key with the set of entries allowed for it. baseRules holds a smaller core
 * table, and containsEntry holds the core table plus extra decorated pairs. Every literal is
 * XOR-encoded and decoded with this class's own key, which differs from the one in
 * CallStackFilter.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This static class holds the fixed rules used to filter call stack frames.
 * The maps and sets are unmodifiable.
 */
class CallStackRules {
    static final String ROOT_PREFIX = decode(toXorChars(""));
    static final String ALT_PREFIX = decode(toXorChars(""));
    /**
     * Read only by CallStackFilter.matchesBaseRules, which reports a match as soon as a name
     * starts with either entry.
     */
    static final String[] skipPrefixes = {ALT_PREFIX, decode(toXorChars(""))};
    /**
     * Read by CallStackFilter.isIgnoredClass; a match there overrides a framework-class match.
     */
    static final String[] ignoredPrefixes = {
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars(""))
    };
    /**
     * Maps a key to the set of parent entries listed for it. It also holds every entry of baseRules.
     */
    static final Map<String, Set<String>> containsEntry;
    /**
     * Holds only the pairs built into tmpRules; isListedPair reads it.
     */
    static final Map<String, Set<String>> baseRules;
    static {
        // Both maps are filled in temporary HashMaps and wrapped only at the end, so nothing can
        // change them once initialization finishes.
        Map<String, Set<String>> tmpRules = new HashMap<String, Set<String>>();      
        
        String key = decode(toXorChars(""));
        Set<String> values = new HashSet<String>();
        values.add(decode(toXorChars("")));
        values.add(decode(toXorChars("")));
        tmpRules.put(key, Collections.unmodifiableSet(values));
        
        key = decode(toXorChars(""));
        values = new HashSet<String>();
        values.add(decode(toXorChars("")));
        tmpRules.put(key, Collections.unmodifiableSet(values));
        
        key = decode(toXorChars(""));
        values = new HashSet<String>();
        values.add(decode(toXorChars("")));
        values.add(decode(toXorChars("")));
        values.add(decode(toXorChars("")));
        tmpRules.put(key, Collections.unmodifiableSet(values));
        
        Map<String, Set<String>> decorate = new HashMap<String, Set<String>>(); 
        
        // The same unmodifiable set instance is mapped under three keys, so those keys always
        // report the same allowed entries.
        values = new HashSet<String>();
        values.add(decode(toXorChars("")));
        values = Collections.unmodifiableSet(values);
        decorate.put(decode(toXorChars("")), values);
        decorate.put(decode(toXorChars("")), values);
        decorate.put(decode(toXorChars("")), values); 
        
        values = new HashSet<String>();
        values.add(decode(toXorChars("")));
        values = Collections.unmodifiableSet(values);
        decorate.put(decode(toXorChars("")), values);
        decorate.put(decode(toXorChars("")), values);
        
        values = new HashSet<String>();
        values.add(decode(toXorChars("")));
        values.add(decode(toXorChars("")));
        values = Collections.unmodifiableSet(values);
        decorate.put(decode(toXorChars("")), values);
        decorate.put(decode(toXorChars("")), values);
        
        key = decode(toXorChars(""));
        values = new HashSet<String>();
        values.add(decode(toXorChars("")));
        decorate.put(key, Collections.unmodifiableSet(values));
        
        //containsEntry also holds every base rule
        decorate.putAll(tmpRules);
        // putAll runs last, so when a key exists in both tables, the baseRules set replaces the
        // decorated one in containsEntry.
        containsEntry = Collections.unmodifiableMap(decorate);
        baseRules = Collections.unmodifiableMap(tmpRules);
    }
    
    /**
     * A key that is missing gives false; only the core pairs count here, unlike
     * CallStackFilter.isListed.
     */
    public static boolean isListedPair(String key, String value) {
        Set<String> values = baseRules.get(key);
        return values != null && values.contains(value);
    }
       
    // strings shorter than two characters get an extra XOR on their first character
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        // A one-character string gets an extra XOR with 59 before decode applies the key for
        // position 0.
        if(chars.length == 1) {
            chars[0] ^= 59;
        }
        return chars;
    }
    
    // XOR-decodes a string constant with a five-character repeating key
    private static String decode(char[] ciphertext) {
    	int i = 0;
    	int c = 0;
    	// Each character is XORed with one of five constants chosen by its index modulo 5; for
    	// example, index 3 uses 98.
    	for (i = 0, c = ciphertext.length; i < c; i++) {
    		int key;
    		switch (i % 5) {
    			case 0:
    				key = 61;
    				break;
    			case 1:
    				key = 111;
    				break;
    			case 2:
    				key = 68;
    				break;
    			case 3:
    				key = 98;
    				break;
    			default:
    				key = 59;
    				break;
    		}
    		ciphertext[i] = ((char)(ciphertext[i] ^ key));
    	}
    	return new String(ciphertext).intern();
    }
}
