/*
 * Checks that a value set in a thread-scoped pool reaches a child thread through propagation, that
 * cleanup run from that child drops the parent's value, and that removeAll clears a value set
 * afterwards.
 */
package com.fenvetra.ee.agent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvetra.util.org.apache.log4j.Logger;

import org.junit.Test;

/**
 * A child thread inherits its parent's value, and a thread's value can be dropped from another
 * thread; a reset drops every thread's value.
 */
public class ObjectPoolTest {

    private static final Logger LOG = Logger.getLogger(ObjectPoolTest.class);

    @Test
    public void childInheritsAndCleanupDropsTheParentsValue() throws Exception {
        final ObjectPool<String> pool = new ObjectPool<String>();
        pool.set("call");
        final Thread parent = Thread.currentThread();
        // The one-slot array lets the anonymous runnable hand its read back to the test thread;
        // join below makes that write visible before the assertion.
        final String[] seen = new String[1];
        Thread child = new Thread(new Runnable() {
            public void run() {
                ThreadLocalPropagator.propagate(parent, LOG, new ThreadLocalHolder[] { pool });
                seen[0] = pool.get();
                ThreadScopeCleaner.cleanup(parent, LOG, new ThreadScoped[] { pool });
            }
        });
        child.start();
        child.join();
        assertEquals("call", seen[0]);
        // The parent itself now reads null, so cleanup given the parent thread clears the parent's
        // slot, not the child's.
        assertNull(pool.get());
        pool.set("again");
        pool.removeAll();
        assertNull(pool.get());
    }
}
