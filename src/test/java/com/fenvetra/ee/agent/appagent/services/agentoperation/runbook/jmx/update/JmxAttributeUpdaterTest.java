/*
 * Registers a small standard MBean on the platform MBean server around each test and drives it
 * through the updater. The updater's add, subtract, setAttribute and invoke calls go through the
 * server, and each test then reads the Pool object's fields directly to see the change. Failed
 * calls must report failure and leave the field unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JmxAttributeUpdaterTest {

    /**
     * A standard MBean interface: the getter and setter pairs expose Size, Hits and Name as
     * attributes, and resize is exposed as an operation.
     */
    public interface PoolMBean {
        int getSize();
        void setSize(int size);
        long getHits();
        void setHits(long hits);
        String getName();
        void setName(String name);
        String resize(int size);
    }

    public static class Pool implements PoolMBean {
        int size = 10;
        long hits = 5;
        String name = "pool";
        public int getSize() { return size; }
        public void setSize(int size) { this.size = size; }
        public long getHits() { return hits; }
        public void setHits(long hits) { this.hits = hits; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String resize(int size) { this.size = size; return "resized"; }
    }

    /**
     * The platform server is shared by the whole JVM, so the MBean is registered before each test
     * and removed after it; registering the same name again would fail.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final Pool pool = new Pool();
    private ObjectName name;
    private final JmxAttributeUpdater updater = new JmxAttributeUpdater();

    @Before
    public void register() throws Exception {
        name = new ObjectName("test.runbook:type=Pool");
        server.registerMBean(pool, name);
    }

    @After
    public void unregister() throws Exception {
        server.unregisterMBean(name);
    }

    @Test
    public void runbookActionsChangeTheMBean() {
        // Size starts at 10, so adding 5 gives 15, which stays within the bound of 20.
        assertTrue(updater.add(server, name, "Size", 5, 20).isSuccess());
        assertEquals(15, pool.size);
        // Hits starts at 5, so subtracting 2 gives 3, which stays above the floor of 0.
        assertTrue(updater.subtract(server, name, "Hits", 2L, 0L).isSuccess());
        assertEquals(3, pool.hits);
        assertTrue(updater.setAttribute(server, name, "Name", "main").isSuccess());
        assertEquals("main", pool.name);
        // The signature names the primitive parameter type as "int" to match resize(int).
        OperationResult invoked = updater.invoke(server, name, "resize", new Object[] {4}, new String[] {"int"});
        assertTrue(invoked.isSuccess());
        assertEquals("resized", invoked.getResult());
        assertEquals(4, pool.size);
    }

    @Test
    public void boundsAndTypesAreChecked() {
        assertFalse(updater.add(server, name, "Size", 11, 20).isSuccess());
        assertFalse(updater.subtract(server, name, "Size", 11, 0).isSuccess());
        assertEquals(10, pool.size);
        // Name holds a String, so a numeric add on it must fail.
        assertFalse(updater.add(server, name, "Name", 1, 2).isSuccess());
        assertFalse(updater.invoke(server, name, "missing", new Object[0], new String[0]).isSuccess());
    }
}
