package com.fenvetra.example.jmx;

import com.fenvetra.example.ExampleApp;

import java.lang.management.ManagementFactory;
import javax.management.ObjectName;

/**
 * Example application for the agent's JMX jobs: it registers an {@link Inventory} MBean on the JVM's platform
 * MBean server ({@value #NAME}) and then does the example's work, taking items out of the inventory each round.
 * Arguments: as {@link ExampleApp} (rounds, pause in ms).
 */
public class JmxApp {
    public static final String NAME = "com.fenvetra.example:type=Inventory";

    public static void main(String[] args) throws Exception {
        Inventory inventory = new Inventory(100);
        ManagementFactory.getPlatformMBeanServer().registerMBean(inventory, new ObjectName(NAME));
        System.out.println("registered " + NAME);
        ExampleApp.main(args);
    }

    /** The management interface of the example's inventory. */
    public interface InventoryMBean {
        int getItems();

        void setItems(int items);

        int getCapacity();

        /** Adds items up to the capacity; returns the items now held. */
        int restock(int amount);
    }

    /** The example's inventory: a count of items below a capacity. */
    public static class Inventory implements InventoryMBean {
        private final int capacity;
        private volatile int items;

        public Inventory(int capacity) {
            this.capacity = capacity;
            this.items = capacity / 2;
        }

        public int getItems() {
            return items;
        }

        public void setItems(int items) {
            this.items = items;
        }

        public int getCapacity() {
            return capacity;
        }

        public synchronized int restock(int amount) {
            items = Math.min(capacity, items + amount);
            return items;
        }
    }
}
