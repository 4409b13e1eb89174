/*
 * Covers the bounded collections. A map refuses new keys past its bound but lets existing keys
 * update, and removing through its values iterator deletes from the map. A cache with the
 * exception policy throws at its bound, a counter records each element once up to its limit, and
 * an LRU map and an evicting cache drop entries to make room.
 */
package com.fenvetra.ee.util.javaspecific;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.ConcurrentCache;
import com.fenvetra.ee.agent.util.LruMap;
import com.fenvetra.ee.util.collections.bounded.BoundedPolicy;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.CapacityException;

import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.Test;

public class BoundedMapTest {

    @Test
    public void newKeysBeyondTheBoundAreRefusedButUpdatesPass() {
        BoundedMap<String, String> map = new BoundedMap<>(2);
        map.put("a", "1");
        map.put("b", "2");
        // The map already holds 2 keys, so c is refused without an exception: put returns null and
        // c is absent.
        assertNull(map.put("c", "3"));
        assertFalse(map.containsKey("c"));
        // Updating a key already present is allowed at the bound and returns the old value.
        assertEquals("1", map.put("a", "9"));
        assertEquals("9", map.get("a"));
    }

    @Test
    public void snapshotIteratorRemovesFromTheMap() {
        BoundedMap<String, String> map = new BoundedMap<>();
        map.put("a", "1");
        map.put("b", "2");
        MapIterator<String, String> values = map.values();
        while (values.hasNext()) {
            if (values.next().equals("1")) {
                // Removing through the iterator takes a out of the map itself, leaving only b.
                values.remove();
            }
        }
        assertEquals(1, map.size());
        assertTrue(map.containsKey("b"));
    }

    @Test(expected = CapacityException.class)
    public void cacheWithExceptionPolicyThrowsAtTheBound() {
        BoundedCache<Long, String> cache = new BoundedCache<>(1, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, "test", "ids");
        cache.put(1L, "one");
        // With bound 1 this second new key is expected to throw CapacityException.
        cache.put(2L, "two");
    }

    @Test
    public void counterRecordsEachElementOnceUpToItsLimit() {
        BoundedCounter<String> counter = new BoundedCounter<>(2);
        assertTrue(counter.add("a"));
        // A repeated element returns false.
        assertFalse(counter.add("a"));
        assertTrue(counter.add("b"));
        // a and b have reached the limit of 2, so c is neither added nor held.
        assertFalse(counter.add("c"));
        assertFalse(counter.contains("c"));
    }

    @Test
    public void lruMapEvictsTheLeastRecentlyUsed() {
        LruMap<String, Integer> lru = new LruMap<>(2, "test", "lru");
        lru.put("a", 1);
        lru.put("b", 2);
        // Reading a makes it the most recently used, so adding c at bound 2 evicts b instead.
        lru.get("a");
        lru.put("c", 3);
        assertTrue(lru.containsKey("a"));
        assertFalse(lru.containsKey("b"));
        ConcurrentCache<String, Integer> cache = new ConcurrentCache<>(new LinkedHashMap<String, Integer>(), 1,
                BoundedPolicy.EVICTION, "test", "cache");
        cache.put("a", 1);
        // With bound 1 and the EVICTION policy, a is dropped to make room for b.
        cache.put("b", 2);
        assertEquals(Collections.singleton("b"), cache.keySet());
    }
}
