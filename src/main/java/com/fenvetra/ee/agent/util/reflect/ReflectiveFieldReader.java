package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads values out of objects of the application through their fields: one field by name, or a
 * value of a wanted type found by searching the object's fields a few levels deep. The path of
 * fields found is cached for the object's class and followed directly next time.
 */
public class ReflectiveFieldReader {

    private AgentLogger logger;

    public void setLogger(AgentLogger logger) {
        this.logger = logger;
    }

    /**
     * Follows the fields from the target; null when a step gives null.
     *
     * @throws IllegalArgumentException when a field does not belong to the object it is read from
     */
    public Object readFields(Object target, List<Field> path) throws IllegalAccessException {
        Object value = target;
        for (Field field : path) {
            if (value == null) {
                return null;
            }
            value = field.get(value);
        }
        return value;
    }

    /**
     * The first value of the wanted type reachable from the target through at most maxDepth
     * fields that the filter accepts, or null. When one is found and a cache is given, the path
     * is cached for the target's class.
     */
    public Object searchFields(Object target, int maxDepth, Class<?> wanted, FieldFilter filter,
            Map<Class, List<Field>> cache) throws IllegalAccessException {
        if (target == null || wanted == null) {
            return null;
        }
        List<Field> path = new ArrayList<Field>();
        Object found = search(target, maxDepth, wanted, filter, path, new IdentityHashMap<Object, Boolean>());
        if (found != null && cache != null) {
            cache.put(target.getClass(), path);
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Field search for " + wanted.getName() + " in " + target.getClass().getName()
                    + (found != null ? " found " + path : " found nothing"));
        }
        return found;
    }

    private Object search(Object object, int depth, Class<?> wanted, FieldFilter filter, List<Field> path,
            Map<Object, Boolean> visited) throws IllegalAccessException {
        if (depth <= 0 || visited.put(object, Boolean.TRUE) != null) {
            return null;
        }
        List<Object[]> next = new ArrayList<Object[]>();
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()
                        || (filter != null && !filter.accept(field))) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                } catch (RuntimeException e) {
                    continue;
                }
                Object value = field.get(object);
                if (value == null) {
                    continue;
                }
                if (wanted.isInstance(value)) {
                    path.add(field);
                    return value;
                }
                next.add(new Object[] { field, value });
            }
        }
        for (Object[] candidate : next) {
            path.add((Field) candidate[0]);
            Object found = search(candidate[1], depth - 1, wanted, filter, path, visited);
            if (found != null) {
                return found;
            }
            path.remove(path.size() - 1);
        }
        visited.remove(object);
        return null;
    }

    /** The field's value as text, or null. */
    public static String getStringField(Object target, String name) {
        Object value = ReflectionUtil.getFieldValue(target, name);
        return value == null ? null : value.toString();
    }

    /** The field's value as an int, or the default when it is not a number. */
    public static int getIntField(Object target, String name, int defaultValue) {
        Object value = ReflectionUtil.getFieldValue(target, name);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static boolean getBooleanField(Object target, String name) {
        return Boolean.TRUE.equals(ReflectionUtil.getFieldValue(target, name));
    }

    public static Object getAttributeValue(Object target, String name) {
        return ReflectionUtil.getFieldValue(target, name);
    }
}
