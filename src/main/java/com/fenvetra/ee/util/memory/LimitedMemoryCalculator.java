package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures the memory that an object holds: its own size and that of every object it reaches
 * through its fields and array elements, each counted once. A measurement stops at the limits:
 * at most maxCount objects, maxDepth references deep, and limit bytes (0: no byte limit).
 * The JDK's own collections and maps, whose fields the agent may not read, are followed through
 * their elements. Classes, class loaders and threads are shared by everything and never followed; other classes
 * can be left out (disableClasses) and taken in again (enableClasses). Sizes come from the JVM's
 * instrumentation when there is one, else from an estimate of the object's layout.
 */
public class LimitedMemoryCalculator {

    private static final int HEADER = 12;
    private static final int ARRAY_HEADER = 16;
    private static final int REFERENCE = 4;

    private final Instrumentation instrumentation;
    private final AgentLogger logger;
    private final Set<String> disabledClasses = ConcurrentHashMap.newKeySet();
    private final Map<Class<?>, Long> shallowSizes = new ConcurrentHashMap<Class<?>, Long>();
    private final Map<Class<?>, Field[]> referenceFields = new ConcurrentHashMap<Class<?>, Field[]>();
    private volatile int maxCount = 100000;
    private volatile int maxDepth = 30;
    private volatile long limit;

    public LimitedMemoryCalculator(Instrumentation instrumentation, AgentLogger logger) {
        this.instrumentation = instrumentation;
        this.logger = logger;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    /** Whether a measurement follows the object's references, or counts the object alone. */
    public void setIncludeReferences(boolean includeReferences) {
        this.maxDepth = includeReferences ? Math.max(maxDepth, 1) : 0;
    }

    /** The most bytes that one measurement counts; 0 for no limit. */
    public void setLimit(int limit) {
        this.limit = Math.max(0, limit);
    }

    public synchronized void adjustLimit(int delta) {
        limit = Math.max(0, limit + delta);
    }

    public void enableClasses(Set<String> names) {
        disabledClasses.removeAll(names);
    }

    public void disableClasses(Set<String> names) {
        disabledClasses.addAll(names);
    }

    /** Measures the object; the result tells the bytes, the objects and the bytes of each class. */
    public Measurement measure(Object root) {
        Measurement m = new Measurement();
        if (root == null) {
            return m;
        }
        Map<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
        List<Object> level = new ArrayList<Object>();
        level.add(root);
        seen.put(root, Boolean.TRUE);
        for (int depth = 0; !level.isEmpty(); depth++) {
            List<Object> next = new ArrayList<Object>();
            for (Object o : level) {
                if (m.count >= maxCount || (limit > 0 && m.bytes >= limit)) {
                    m.truncated = true;
                    return m;
                }
                long size = sizeOf(o);
                m.add(o.getClass().getName(), size);
                if (depth < maxDepth) {
                    for (Object child : references(o)) {
                        if (child != null && followed(child) && seen.put(child, Boolean.TRUE) == null) {
                            next.add(child);
                        }
                    }
                } else {
                    for (Object child : references(o)) {
                        if (child != null && followed(child) && !seen.containsKey(child)) {
                            m.truncated = true;
                            break;
                        }
                    }
                }
            }
            level = next;
        }
        return m;
    }

    private boolean followed(Object o) {
        return !(o instanceof Class || o instanceof ClassLoader || o instanceof Thread)
                && !disabledClasses.contains(o.getClass().getName());
    }

    private long sizeOf(Object o) {
        if (instrumentation != null) {
            return instrumentation.getObjectSize(o);
        }
        Class<?> c = o.getClass();
        if (c.isArray()) {
            int element = c.getComponentType().isPrimitive() ? primitiveSize(c.getComponentType()) : REFERENCE;
            return align(ARRAY_HEADER + (long) Array.getLength(o) * element);
        }
        Long size = shallowSizes.get(c);
        if (size == null) {
            long s = HEADER;
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        s += f.getType().isPrimitive() ? primitiveSize(f.getType()) : REFERENCE;
                    }
                }
            }
            size = align(s);
            shallowSizes.put(c, size);
        }
        return size;
    }

    private List<Object> references(Object o) {
        List<Object> refs = new ArrayList<Object>();
        Class<?> c = o.getClass();
        if (c.isArray()) {
            if (!c.getComponentType().isPrimitive()) {
                for (Object e : (Object[]) o) {
                    refs.add(e);
                }
            }
            return refs;
        }
        if (c.getName().startsWith("java.") && (o instanceof Collection || o instanceof Map)) {
            try {
                if (o instanceof Collection) {
                    refs.addAll((Collection<?>) o);
                } else {
                    refs.addAll(((Map<?, ?>) o).keySet());
                    refs.addAll(((Map<?, ?>) o).values());
                }
            } catch (RuntimeException e) {
                // changed by the application while it was read: its elements are not counted
                refs.clear();
            }
            return refs;
        }
        for (Field f : fieldsOf(c)) {
            try {
                refs.add(f.get(o));
            } catch (IllegalAccessException e) {
                if (logger != null && logger.isDebugEnabled()) {
                    logger.debug("Cannot read " + f + ": " + e);
                }
            }
        }
        return refs;
    }

    private Field[] fieldsOf(Class<?> c) {
        Field[] fields = referenceFields.get(c);
        if (fields == null) {
            List<Field> list = new ArrayList<Field>();
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                        try {
                            f.setAccessible(true);
                            list.add(f);
                        } catch (RuntimeException e) {
                            // a field of a module that is not open to the agent: not followed
                        }
                    }
                }
            }
            fields = list.toArray(new Field[list.size()]);
            referenceFields.put(c, fields);
        }
        return fields;
    }

    private static int primitiveSize(Class<?> t) {
        if (t == long.class || t == double.class) {
            return 8;
        }
        if (t == int.class || t == float.class) {
            return 4;
        }
        if (t == short.class || t == char.class) {
            return 2;
        }
        return 1;
    }

    private static long align(long size) {
        return (size + 7) & ~7L;
    }

    /** The result of one measurement. */
    public static class Measurement {

        long bytes;
        int count;
        boolean truncated;
        final Map<String, Long> bytesByClass = new HashMap<String, Long>();

        void add(String className, long size) {
            bytes += size;
            count++;
            Long b = bytesByClass.get(className);
            bytesByClass.put(className, b == null ? size : b + size);
        }

        public long getBytes() {
            return bytes;
        }

        public int getCount() {
            return count;
        }

        /** True when a limit stopped the measurement before it reached every object. */
        public boolean isTruncated() {
            return truncated;
        }

        /** The bytes of each class, largest first, as "class=bytes" lines. */
        public String describeClasses(int max) {
            List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(bytesByClass.entrySet());
            entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Long> e : entries.subList(0, Math.min(max, entries.size()))) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            return sb.toString();
        }
    }
}
