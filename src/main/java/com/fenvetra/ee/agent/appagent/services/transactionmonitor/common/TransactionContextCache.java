/*
 * Wraps a reference cache that compares keys by identity, so two equal but distinct key objects
 * map to separate TransactionInfo entries. The reference settings and the factory come from the
 * constructor, and the size is capped at 10000 entries. Removal is conditional: an entry whose
 * total is still positive goes back into the cache.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.CacheBuilder;

import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.Option;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.ee.util.collections.ReferenceMapConfig;

import java.util.EnumSet;

/**
 * Identity-keyed cache of transaction entries.
 */
public class TransactionContextCache {
    
    private final ReferenceCache<Object, TransactionInfo> cache;
    
    private static final String[] strings;
    static {
        String[] stringCodes = new String[] {
            decode(""),
            decode("")
        };
        strings = stringCodes;
    }
    
    public TransactionContextCache(ReferenceMapConfig map, TransactionMonitor factory) {
        CacheBuilder builder = new CacheBuilder();
        
        // IDENTITY_COMPARISONS is the only option set; strings[1] becomes the cache's name and
        // strings[0] its description.
        cache = builder.withReferenceConfig(map).withOptions(EnumSet.of(Option.IDENTITY_COMPARISONS)).withMaxSize(10000).withName(strings[1]).withDescription(strings[0]).withFactory(factory).build();
    }

    
    public TransactionInfo putContext(Object key, TransactionInfo value) {
        return cache.put(key, value);
    }

    public TransactionInfo putContextIfAbsent(Object key, TransactionInfo value) {
        return cache.putIfAbsent(key, value);
    }

    /**
     * The removed entry is returned in every case, even when it goes back in. With a total of 3 it
     * is removed and then reinserted; with a total of 0 it stays gone. Reinsertion uses
     * putIfAbsent, so an entry stored under the same key in the meantime is kept instead.
     */
    public TransactionInfo removeContext(Object key) {
        TransactionInfo removedEntry = cache
                .remove(key);

        // Entries whose total is still above zero are put back
        if (removedEntry != null && removedEntry.getTotal() > 0)
            putContextIfAbsent(key, removedEntry);

        return removedEntry;
    }

    public boolean containsContext(Object key) {
        return cache.containsKey(key);
    }

    // Strings are stored XOR-encoded
    private static String decode(String value) {
        // The char at index i is XORed with the key for i modulo 5, and the result is interned.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
