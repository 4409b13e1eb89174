/*
 * Exercises reflective reads and calls on a small Base and Child hierarchy: private members
 * declared only on the superclass are reached through a subclass instance, values are found by
 * name, getter, path or getter chain, and failures split into expected missing-member errors and
 * errors thrown inside the called method. The last test parses an operation string's arguments
 * into types and values.
 */
package com.fenvetra.ee.agent.util.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ReflectionUtilTest {

    /**
     * Base's private field and private method can only be reached by searching up from a Child
     * instance.
     */
    static class Base {
        private String name = "base";

        private int twice(int x) {
            return 2 * x;
        }
    }

    static class Child extends Base implements Runnable {
        private long size = 7;

        public String getLabel() {
            return "label";
        }

        public void explode() {
            throw new IllegalStateException("boom");
        }

        public Object echo(Object o) {
            return o;
        }

        public void run() {
        }
    }

    @Test
    public void readsFieldsAndCallsMethodsUpTheHierarchy() {
        Child c = new Child();
        assertEquals("base", ReflectionUtil.getFieldValue(c, "name"));
        // twice is private and declared on Base, so the lookup must climb past Child; 3 doubles to
        // 6, boxed as Integer.
        assertEquals(6, ReflectionUtil.invokeMethod(c, "twice", new Class[] { int.class }, new Object[] { 3 }));
        // Child declares echo with an Object parameter, yet a String type is passed, so the lookup
        // must accept a compatible signature rather than an exact one.
        assertEquals("x", ReflectionUtil.invokeMethod(c, "echo", new Class[] { String.class }, new Object[] { "x" }));
        // Child has no label field, so the value is reached through getLabel.
        assertEquals("label", ReflectionUtil.getValue(c, "label"));
        assertEquals(7L, ReflectionUtil.getValueByPath(c, new String[] { "size" }));
        // getLabel gives "label", and its length is 5.
        assertEquals(5, ReflectionUtil.invokeGetterChain(c, "getLabel.length"));
        assertTrue(ReflectionUtil.isInstanceOf("java.lang.Runnable", c));
        assertFalse(ReflectionUtil.isInstanceOf("java.util.List", c));
    }

    @Test
    public void missingMemberIsAnExpectedFailure() {
        try {
            ReflectionUtil.getFieldValue(new Child(), "absent");
            fail();
        } catch (ReflectionException2 e) {
            // A missing name is flagged as suppressed, no-such-member and silent, marking it an
            // expected outcome rather than a fault.
            assertTrue(e.isSuppressed() && e.isNoSuchMember() && e.isSilent());
        }
        assertNull(ReflectionUtil.getValueOrNull(new Child(), "absent"));
        // absent fails, so the next name in the list, name, supplies Base's value.
        assertEquals("base", ReflectionUtil.getFirstFieldValue(new Child(), new String[] { "absent", "name" }));
    }

    @Test
    public void failureInsideTheCallIsReportedWithItsCause() {
        try {
            ReflectionUtil.invokeMethod(new Child(), "explode");
            fail();
        } catch (ReflectionAccessException e) {
            // A throw inside the called method is not suppressed and keeps the original exception
            // as its cause.
            assertFalse(e.isSuppressed());
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        CallOutcome outcome = new CallOutcome();
        // The opportunistic form does not throw; it returns null and records the failure in the
        // outcome.
        assertNull(ReflectionUtil.invokeOpportunistic(new Child(), "explode", outcome));
        assertFalse(outcome.isSuccess());
    }

    @Test
    public void parsesOperationArguments() {
        String call = "op(12,true,abc)";
        // 12 is typed int and true boolean, while abc stays a String value.
        assertEquals(3, ReflectionUtil.parseParameterValues(call, 2).length);
        assertEquals(int.class, ReflectionUtil.parseParameterTypes(call, 2)[0]);
        assertEquals(boolean.class, ReflectionUtil.parseParameterTypes(call, 2)[1]);
        assertEquals("abc", ReflectionUtil.parseParameterValues(call, 2)[2]);
    }
}
