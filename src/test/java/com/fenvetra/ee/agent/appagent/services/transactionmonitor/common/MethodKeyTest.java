/*
 * Checks that MethodKey equality and hashCode depend on the classes of the arguments, not their
 * values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class MethodKeyTest {

    @Test
    public void keysWithArgumentsOfTheSameClassesAreOneKeyInASet() {
        // Both keys have a String and an Integer (the 1 and 2 are autoboxed), so only the argument
        // values differ.
        MethodKey a = new MethodKey("example.Orders", "place", new Object[] { "first", 1 });
        MethodKey b = new MethodKey("example.Orders", "place", new Object[] { "second", 2 });
        Set<MethodKey> keys = new HashSet<MethodKey>();
        keys.add(a);

        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Because hashCode and equals agree, the set finds b under the entry stored for a.
        assertTrue(keys.contains(b));
    }
}
