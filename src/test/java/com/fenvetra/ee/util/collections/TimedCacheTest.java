/*
 * Drives a cache of size 2 through a hit, the loss of its oldest entry and an expiry. The cache's
 * load override records each key it loads, and the 250 ms sleep below is longer than the 200
 * passed to the constructor.
 */
package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TimedCacheTest {

    @Test
    public void entriesExpireAfterTheirAgeAndTheOldestMakesRoom() throws Exception {
        final List<String> loaded = new ArrayList<String>();
        Scheduler scheduler = new Scheduler("timed-cache-test", 1);
        TimedCache<String, String> cache = new TimedCache<String, String>(scheduler, 2, 200) {
            public String load(String key) {
                loaded.add(key);
                return key.toUpperCase();
            }
        };
        try {
            assertEquals("A", cache.get("a"));
            assertEquals("A", cache.get("a"));
            // The second get is served from the cache, so load ran only once.
            assertEquals(1, loaded.size());

            cache.put("b", "B");
            cache.put("c", "C");
            // find does not load, since loaded ends with only a and b. Putting b and c after a
            // overflows the size of 2, so a is gone.
            assertNull("the oldest entry made room", cache.find("a"));
            assertEquals("B", cache.find("b"));

            Thread.sleep(250);
            assertNull("expired", cache.find("c"));
            // b has expired too, so get loads it again, which is why loaded reaches 2.
            assertEquals("B", cache.get("b"));
            assertEquals(2, loaded.size());
        } finally {
            // The scheduler's threads are stopped even when an assertion fails.
            scheduler.stop();
        }
    }
}
