/*
 * Checks CorrelationCache.get with a limit of 1. An unknown name returns null and is queued once
 * for registration, and a registered name returns its id. A name past the limit is refused and
 * counted as an error.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.ComponentId;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CorrelationCacheTest {

    @Test
    public void nameWaitsOnceForRegistrationAndNamesPastTheLimitAreRefusedAndCounted() {
        CorrelationCache cache = new CorrelationCache(1);
        assertNull(cache.get("orders-worker"));
        assertNull(cache.get("orders-worker"));
        // Asking twice for the same unknown name queues it only once, and no error is counted.
        assertEquals(1, CorrelationCache.getPendingTaskQueue(cache).size());
        assertEquals(0, CorrelationCache.getErrorCount(cache));

        // Clearing the queue and putting the name into the registered tasks by hand does the work
        // of registration.
        CorrelationCache.getPendingTaskQueue(cache).clear();
        CorrelationCache.getRegisteredTasks(cache).put("orders-worker", new ComponentId(7));
        assertEquals(Long.valueOf(7), cache.get("orders-worker"));
        // The one registered name fills the limit of 1, so billing-worker is not queued and the
        // error count becomes 1.
        assertNull(cache.get("billing-worker"));
        assertEquals(0, CorrelationCache.getPendingTaskQueue(cache).size());
        assertEquals(1, CorrelationCache.getErrorCount(cache));
    }
}
