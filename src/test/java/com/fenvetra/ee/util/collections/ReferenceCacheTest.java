/*
 * Checks that a cache built with identity comparisons finds keys by reference and stays at its
 * capacity, and that a default cache matches keys by equals.
 */
package com.fenvetra.ee.util.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvetra.ee.agent.util.CacheBuilder;

import java.util.EnumSet;

import org.junit.Test;

public class ReferenceCacheTest {

    @Test
    public void identityKeysAndCapacity() {
        ReferenceCache<String, Integer> cache = new CacheBuilder()
                .withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS))
                .withCapacity(2).build();
        String key = new String("k");
        cache.put(key, 1);
        // An equal but distinct String finds nothing under identity comparison.
        assertNull(cache.get(new String("k")));
        assertEquals(Integer.valueOf(1), cache.get(key));
        cache.put("x", 2);
        // The third put returns null and size stays 2. Key is still removed with its value below,
        // so reaching capacity does not drop the first entry.
        assertNull(cache.put("y", 3));
        assertEquals(2, cache.size());
        assertEquals(Integer.valueOf(1), cache.remove(key));
    }

    @Test
    public void equalKeysWithoutTheIdentityOption() {
        ReferenceCache<String, Integer> cache = new ReferenceCache<>();
        cache.put(new String("k"), 1);
        String strong = "k";
        // putIfAbsent returns 1, the value already held under an equal key, rather than storing 2.
        assertEquals(Integer.valueOf(1), cache.putIfAbsent(strong, 2));
    }
}
