/*
 * Checks how CallTypeRegistry keeps the call type and name that a class was recorded under, and
 * what happens when the name conflicts.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.controller.api.constants.CallType;

import org.junit.Test;

public class CallTypeRegistryTest {

    @Test
    public void nameRegisteredUnderTwoNamesNoLongerTypesItsFrames() {
        CallTypeRegistry registry = new CallTypeRegistry(null, null);
        // Recording the same type and name twice is a duplicate, not a conflict, so the entry
        // keeps both.
        registry.recordCallInfo("com.example.OrderService", CallType.SPRING_BEAN, "orderService");
        registry.recordCallInfo("com.example.OrderService", CallType.SPRING_BEAN, "orderService");
        assertTrue(registry.hasCallInfo("com.example.OrderService"));
        assertEquals(CallType.SPRING_BEAN, registry.getCallInfo("com.example.OrderService").getCallType());
        assertEquals("orderService", registry.getCallInfo("com.example.OrderService").getName());

        // A second name for the same class marks the entry ambiguous and clears its type, so that
        // class's frames get no call type.
        registry.recordCallInfo("com.example.OrderService", CallType.SPRING_BEAN, "orders");
        assertTrue(registry.getCallInfo("com.example.OrderService").isAmbiguous());
        assertNull(registry.getCallInfo("com.example.OrderService").getCallType());
        // A class that was never recorded has no entry.
        assertFalse(registry.hasCallInfo("com.example.Other"));
    }
}
