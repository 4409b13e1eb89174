package com.fenvetra.ee.agent.util.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Fields are read through superclasses; a missing one fails as an expected (silent) error; a
 * value of a wanted type is found a few fields deep, and the path found is cached and followed.
 */
public class ReflectiveFieldReaderTest {

    static class Base {
        private int port = 8080;
    }

    static class Connection extends Base {
        private final Object holder = new Object[] { "x" };
        private final Inner inner = new Inner();
    }

    static class Inner {
        private final StringBuilder url = new StringBuilder("http://h");
    }

    static class Holder {
        private final Object held;

        Holder(Object held) {
            this.held = held;
        }
    }

    static class Shared {
        private final Inner inner = new Inner();
    }

    /** Reaches the shared object first too deep to find its value, then near enough. */
    static class Root {
        private final Holder first;
        private final Shared second = new Shared();

        Root() {
            first = new Holder(second);
        }
    }

    @Test
    public void namedFieldsAndMissingOnes() {
        assertEquals(8080, ReflectiveFieldReader.getIntField(new Connection(), "port", 80));
        try {
            ReflectiveFieldReader.getStringField(new Connection(), "host");
            fail();
        } catch (ReflectionException e) {
            assertTrue(e.isSilent());
        }
    }

    @Test
    public void searchFindsAndCachesThePath() throws Exception {
        Connection c = new Connection();
        Map<Class, List<Field>> cache = new HashMap<Class, List<Field>>();
        ReflectiveFieldReader reader = new ReflectiveFieldReader();
        Object found = reader.searchFields(c, 3, StringBuilder.class, null, cache);
        assertSame(c.inner.url, found);
        assertSame(c.inner.url, reader.readFields(c, cache.get(Connection.class)));
    }

    @Test
    public void anObjectSearchedTooDeepIsSearchedAgainWhenReachedNearer() throws Exception {
        Root root = new Root();
        assertSame(root.second.inner.url, new ReflectiveFieldReader().searchFields(root, 3, StringBuilder.class, null, null));
    }
}
