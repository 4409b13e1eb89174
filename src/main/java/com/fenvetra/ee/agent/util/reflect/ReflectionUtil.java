/*
 * Reads fields, calls methods, loads classes and reads annotations of application classes purely
 * by name, so the agent needs no compile-time link to them. findField and findMethod walk the
 * superclass chain and keep both hits and misses in a per-class cache until clearCache, while some
 * probes call the uncached lookupMethod directly. Member reads try a field first and then a
 * no-argument method name(), getName() or isName(). Failures become ReflectionAccessException:
 * expected when a class, member or target is absent, not expected when access or the called code
 * fails. The first-of helpers move on only past expected failures, and many public methods just
 * forward to one of these paths.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective access to fields, methods and annotations of the instrumented application's
 * classes, which the agent cannot link against. Lookups are cached per class and member; every
 * failure is thrown as a {@link ReflectionAccessException}, marked expected when the member or
 * class does not exist.
 */
public final class ReflectionUtil {

    /**
     * Used only by dumpClassInfo; the logging wrappers write to the logger their caller passes.
     */
    private static final Logger LOG = Logger.getLogger(ReflectionUtil.class);

    /**
     * Shared zero-length arrays. Passing NO_PARAM_TYPES asks for a method with no parameters,
     * unlike a null types array, which lets the lookup pick any arity.
     */
    public static final Object[] NO_ARGS = new Object[0];
    public static final Class[] NO_PARAM_TYPES = new Class[0];
    public static final Class[] emptyArgs = NO_PARAM_TYPES;
    public static final Object[] noCache = NO_ARGS;
    public static final Class[] stringArgTypes = { String.class };

    /**
     * Per-class lookup cache. Keys are f: plus a field name, or m: plus a method name and its
     * parameter types. Values are the Field or Method found, or MISSING, and they stay until
     * clearCache.
     */
    private static final Map<Class<?>, Map<String, Object>> CACHE = new ConcurrentHashMap<>();
    /**
     * Marks a lookup known to fail, since ConcurrentHashMap takes no null values; caching it stops
     * repeated probes for an absent member from walking the hierarchy again.
     */
    private static final Object MISSING = new Object();

    private ReflectionUtil() {
    }

    /**
     * Drops every cached hit and miss, so the next lookup of any member walks the class hierarchy
     * afresh.
     */
    public static void clearCache() {
        CACHE.clear();
    }

    // ----- lookups

    private static ReflectionAccessException fail(String what, Throwable cause, boolean expected) {
        // Returns the exception rather than throwing it, so callers write throw fail(...) and the
        // compiler sees that path end. The expected flag feeds isNoSuchMember, which memberValue
        // and the first-of helpers use to decide whether to go on.
        return new ReflectionAccessException(what, cause, expected);
    }

    private static Map<String, Object> cacheOf(Class<?> c) {
        // Creates the class's inner map on first use; computeIfAbsent makes concurrent first calls
        // share one map.
        return CACHE.computeIfAbsent(c, k -> new ConcurrentHashMap<>());
    }

    /**
     * Returns the member whether or not the flag took. If it did not, a later get, set or invoke
     * throws IllegalAccessException, which the callers turn into a failure that is not expected.
     */
    private static <T extends java.lang.reflect.AccessibleObject> T accessible(T member) {
        try {
            member.setAccessible(true);
        } catch (RuntimeException e) {
            // a module may refuse; public members stay usable
        }
        return member;
    }

    /** The field of that name declared by the class or one of its superclasses. */
    public static Field findField(Class<?> clazz, String name) {
        // A null class counts as an absent member, so probing callers treat it like any missing
        // field.
        if (clazz == null) {
            throw fail("no class for field " + name, null, true);
        }
        Map<String, Object> cache = cacheOf(clazz);
        Object found = cache.get("f:" + name);
        // Only a cache miss triggers the walk; a cached MISSING skips it and goes straight to the
        // throw below.
        if (found == null) {
            found = MISSING;
            // Declared fields of each class up to Object, so private fields of superclasses are
            // found. When a subclass hides a field of the same name, the nearest declaration wins.
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                try {
                    found = accessible(c.getDeclaredField(name));
                    break;
                } catch (NoSuchFieldException e) {
                    // try the superclass
                }
            }
            // The result is cached even when it is MISSING.
            cache.put("f:" + name, found);
        }
        if (found == MISSING) {
            throw fail("no field " + name + " in " + clazz.getName(), null, true);
        }
        return (Field) found;
    }

    /** The method of that name and parameter types; with types null, any arity. */
    public static Method findMethod(Class<?> clazz, String name, Class[] types) {
        if (clazz == null) {
            throw fail("no class for method " + name, null, true);
        }
        Map<String, Object> cache = cacheOf(clazz);
        // The key differs by the form of types. For name get, null gives m:get*, NO_PARAM_TYPES
        // gives m:get[] and STRING_PARAM gives m:get[class java.lang.String], so each form is
        // cached on its own.
        String key = "m:" + name + (types == null ? "*" : java.util.Arrays.toString(types));
        Object found = cache.get(key);
        if (found == null) {
            found = lookupMethod(clazz, name, types);
            // lookupMethod returns null for a miss, which is stored as MISSING.
            cache.put(key, found == null ? MISSING : found);
        }
        if (found == null || found == MISSING) {
            throw fail("no method " + name + " in " + clazz.getName(), null, true);
        }
        return (Method) found;
    }

    private static Method lookupMethod(Class<?> clazz, String name, Class[] types) {
        // With types given: first an exact match declared anywhere up the superclass chain, then
        // clazz.getMethod, which also searches public members of superinterfaces.
        if (types != null) {
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                try {
                    return accessible(c.getDeclaredMethod(name, types));
                } catch (NoSuchMethodException e) {
                    // try the superclass
                }
            }
            try {
                return accessible(clazz.getMethod(name, types));
            } catch (NoSuchMethodException e) {
                // fall back to a compatible signature
            }
        }
        // Fallback scan, used when types is null or no exact signature exists. It takes the
        // declared methods of each class up the chain, then the public methods, in the order
        // reflection returns them, and the first fitting candidate wins.
        List<Method> candidates = new ArrayList<>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                candidates.add(m);
            }
        }
        for (Method m : clazz.getMethods()) {
            candidates.add(m);
        }
        for (Method m : candidates) {
            // With types null, a method of that name fits if it takes no parameters, or if no
            // candidate of that name takes none. So getName() is preferred over getName(String),
            // and when only overloads with parameters exist, whichever the scan meets first is
            // returned.
            if (m.getName().equals(name) && (types == null ? m.getParameterCount() == 0 || candidates.stream()
                    .noneMatch(o -> o.getName().equals(name) && o.getParameterCount() == 0) : compatible(m.getParameterTypes(), types))) {
                return accessible(m);
            }
        }
        return null;
    }

    /**
     * Lengths must match, and each given type must fit its declared type after boxing; a null
     * given type fits anything. Given {int.class}, a declared Integer or Object fits, but a
     * declared long does not, since Long is not assignable from Integer.
     */
    private static boolean compatible(Class<?>[] declared, Class[] given) {
        if (declared.length != given.length) {
            return false;
        }
        for (int i = 0; i < declared.length; i++) {
            if (given[i] != null && !box(declared[i]).isAssignableFrom(box(given[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each primitive to its wrapper; after the eight checks only void is left, which maps to
     * Void.
     */
    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        return Void.class;
    }

    /**
     * A null target is an expected failure, so a path or chain that reaches null stops with a
     * failure that probing callers skip.
     */
    private static Class<?> classOf(Object target, String member) {
        if (target == null) {
            throw fail("null target for " + member, null, true);
        }
        return target.getClass();
    }

    // ----- fields

    public static Object getFieldValue(Field field, Object target) {
        try {
            // The target is null for a static field. For an instance field, a null or wrong target
            // makes Field.get throw, which is reported as not expected, like an access refusal.
            return accessible(field).get(target);
        } catch (IllegalAccessException | RuntimeException e) {
            throw fail("cannot read field " + field.getName(), e, false);
        }
    }

    public static Object getFieldValue(Class<?> clazz, Object target, String name) {
        // Searches from the given class, which can be a superclass of the target's class.
        return getFieldValue(findField(clazz, name), target);
    }

    public static Object getFieldValue(Class<?> clazz, Object target, String name, boolean accessible) {
        return getFieldValue(clazz, target, name);
    }

    public static Object getFieldValue(Object target, String name) {
        // Searches from the target's runtime class, so private fields of its superclasses are
        // found too.
        return getFieldValue(classOf(target, name), target, name);
    }

    public static Object getFieldValue(Object target, String name, boolean accessible) {
        return getFieldValue(target, name);
    }

    /** Reads a field and logs a failure to the caller's logger instead of throwing. */
    public static Object getFieldValue(Logger log, Object target, String name) {
        try {
            return getFieldValue(target, name);
        } catch (ReflectionException e) {
            // Both expected and other failures end here and give null; the stack trace is written
            // only at debug level.
            if (log.isDebugEnabled()) {
                log.debug("Cannot read field " + name, e);
            }
            return null;
        }
    }

    public static Object getValue(Logger log, Object target, String name) {
        return getFieldValue(log, target, name);
    }

    public static Object readField(Logger log, Object target, String name) {
        return getFieldValue(log, target, name);
    }

    /** Reads a member and logs a failure to the caller's logger instead of throwing. */
    public static Object readMember(Logger log, Object target, String name) {
        try {
            // Unlike getFieldValue with a logger, this also falls back to no-argument methods
            // through getValue.
            return getValue(target, name);
        } catch (ReflectionException e) {
            if (log.isDebugEnabled()) {
                log.debug("Cannot read " + name, e);
            }
            return null;
        }
    }

    public static Object getField(Object target, String name) {
        return getFieldValue(target, name);
    }

    public static Object getField(Object target, String name, boolean accessible) {
        return getFieldValue(target, name);
    }

    public static Object readField(Object target, String name) {
        return getFieldValue(target, name);
    }

    public static Object readFieldValue(Object target, String name) {
        return getFieldValue(target, name);
    }

    public static Object findFieldValue(Object target, String name) {
        return getFieldValue(target, name);
    }

    public static Object getDeclaredFieldValue(Object target, String name) {
        return getFieldValue(target, name);
    }

    public static Object getFieldValueAccessible(Object target, String name, boolean accessible) {
        return getFieldValue(target, name);
    }

    public static Object getFieldInClass(Class<?> clazz, Object target, String name) {
        return getFieldValue(clazz, target, name);
    }

    public static Object getValueInClass(Class<?> clazz, Object target, String name) {
        return getFieldValue(clazz, target, name);
    }

    public static Object getStaticFieldValue(String className, ClassLoader loader, String name) {
        // Loads with initialization, so the class's static initializers have run before the static
        // field is read with a null target.
        return getFieldValue(loadClass(className, true, loader), null, name);
    }

    /** Follows a chain of fields; a dotted name is split into its steps. */
    public static Object getNestedField(Object target, String path) {
        // For example a.b reads field a of the target and then field b of that value. split takes
        // a regular expression, hence the escaped dot.
        return getFieldValueByPath(target, path.split("\\."));
    }

    public static Object getFieldValueByPath(Object target, String[] path) {
        // Each step starts from the runtime class of the previous value. A null value along the
        // way stops with an expected failure from classOf.
        Object value = target;
        for (String name : path) {
            value = getFieldValue(value, name);
        }
        return value;
    }

    public static Object getFieldValueByPath(Object target, List<String> path) {
        return getFieldValueByPath(target, path.toArray(new String[0]));
    }

    public static Object getNestedFieldValue(Object target, String[] path) {
        return getFieldValueByPath(target, path);
    }

    /** The value of the first of the named fields that the target has. */
    public static Object getFirstFieldValue(Object target, String[] names, Object defaultValue) {
        for (String name : names) {
            try {
                // Tries the names in order and returns the first field that exists, even if its
                // value is null.
                return getFieldValue(target, name);
            } catch (ReflectionException e) {
                // Only a missing field moves on; an access failure is thrown at once.
                if (!e.isNoSuchMember()) {
                    throw e;
                }
            }
        }
        // A null default means there is none, so the method throws rather than returning null.
        if (defaultValue != null) {
            return defaultValue;
        }
        throw fail("none of the fields " + java.util.Arrays.toString(names), null, true);
    }

    public static Object getFirstFieldValue(Object target, String[] names) {
        return getFirstFieldValue(target, names, null);
    }

    public static Object getFieldValueAny(Object target, String[] names) {
        return getFirstFieldValue(target, names, null);
    }

    public static Object getFieldValueByNames(Object target, String[] names) {
        return getFirstFieldValue(target, names, null);
    }

    public static void setFieldValue(Object target, String name, Object value, boolean accessible) {
        // The field is found from the target's class, so a null target is an expected failure. A
        // value of the wrong type makes Field.set throw, which is reported as not expected.
        Field field = findField(classOf(target, name), name);
        try {
            accessible(field).set(target, value);
        } catch (IllegalAccessException | RuntimeException e) {
            throw fail("cannot write field " + name, e, false);
        }
    }

    // ----- members: a field, a method without arguments, or a getter

    /** The value of a member: the field of that name, else the method name(), getName() or isName(). */
    public static Object getValue(Object target, String name) {
        // For name active, the probes are the field active, then active(), getActive() and
        // isActive(), each without parameters.
        return memberValue(classOf(target, name), target, name);
    }

    private static Object memberValue(Class<?> clazz, Object target, String name) {
        // Only an absent field moves on to the methods; a field that exists but cannot be read is
        // thrown.
        try {
            return getFieldValue(clazz, target, name);
        } catch (ReflectionException e) {
            if (!e.isNoSuchMember()) {
                throw e;
            }
        }
        // An empty name stays empty, so the probes become the empty name, get and is.
        String cap = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String m : new String[] { name, "get" + cap, "is" + cap }) {
            // Uses the uncached lookupMethod with NO_PARAM_TYPES, so only methods without
            // parameters qualify, and the probe runs again on each call.
            Method method = lookupMethod(clazz, m, NO_PARAM_TYPES);
            if (method != null) {
                // A failure inside the called method propagates as not expected, and the remaining
                // names are not tried.
                return invoke(method, target, NO_ARGS);
            }
        }
        throw fail("no member " + name + " in " + clazz.getName(), null, true);
    }

    public static Object getValue(Object target, String name, boolean accessible) {
        return getValue(target, name);
    }

    public static Object getMember(Object target, String name) {
        return getValue(target, name);
    }

    public static Object getMemberValue(Object target, String name) {
        return getValue(target, name);
    }

    public static Object getMemberValue(Object target, String name, boolean accessible) {
        return getValue(target, name);
    }

    public static Object getMemberValue(Class<?> clazz, Object target, String name, boolean accessible) {
        return memberValue(clazz, target, name);
    }

    public static Object getProperty(Object target, String name) {
        return getValue(target, name);
    }

    public static Object getPropertyValue(Object target, String name) {
        return getValue(target, name);
    }

    public static Object readMember(Object target, String name) {
        return getValue(target, name);
    }

    public static Object readProperty(Object target, String name) {
        return getValue(target, name);
    }

    public static Object readValue(Object target, String name) {
        return getValue(target, name);
    }

    public static Object readString(Object target, String name) {
        return getValue(target, name);
    }

    public static Object readAccessorValue(Object target, String name, boolean accessible) {
        return getValue(target, name);
    }

    /** The member's value, or null when the target lacks it or cannot be read. */
    public static Object getValueOrNull(Object target, String name) {
        // Swallows every failure, including a null target and exceptions a getter throws, so null
        // here may mean absent, unreadable or a null value.
        try {
            return getValue(target, name);
        } catch (ReflectionException e) {
            return null;
        }
    }

    public static Object findMember(Object target, String name) {
        return getValueOrNull(target, name);
    }

    /**
     * Like getFieldValueByPath, but each step may also be a no-argument method or getter.
     */
    public static Object getValueByPath(Object target, String[] path) {
        Object value = target;
        for (String name : path) {
            value = getValue(value, name);
        }
        return value;
    }

    public static Object resolvePath(Object target, String[] path) {
        return getValueByPath(target, path);
    }

    public static Object getMemberValueByPath(Object target, String[] path) {
        return getValueByPath(target, path);
    }

    public static Object getChainedValue(Object target, String[] path) {
        return getValueByPath(target, path);
    }

    /** Evaluates a dotted member path on the target. */
    public static Object evaluatePath(Object target, String path) {
        // For example customer.name reads customer from the target and then name from that value,
        // each as a field or a getter.
        return getValueByPath(target, path.split("\\."));
    }

    public static Object getFirstValue(Object target, List<String> names) {
        // Same rule as getFirstFieldValue, but over members and with no default: only absent
        // members move on.
        for (String name : names) {
            try {
                return getValue(target, name);
            } catch (ReflectionException e) {
                if (!e.isNoSuchMember()) {
                    throw e;
                }
            }
        }
        throw fail("none of the members " + names, null, true);
    }

    public static Object getFirstMember(Object target, String[] names) {
        return getFirstValue(target, java.util.Arrays.asList(names));
    }

    public static Object getFirstPropertyValue(Object target, String[] names) {
        return getFirstValue(target, java.util.Arrays.asList(names));
    }

    // ----- methods

    private static Object invoke(Method method, Object target, Object[] args) {
        try {
            // A static method gets a null receiver, so no target is needed for it.
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, args);
        } catch (InvocationTargetException e) {
            // The exception the called method threw becomes the cause in place of the
            // InvocationTargetException wrapper, and it is never expected.
            throw fail("method " + method.getName() + " threw", e.getCause(), false);
        } catch (IllegalAccessException | RuntimeException e) {
            // IllegalArgumentException for wrong arguments or a wrong receiver lands here as a
            // RuntimeException.
            throw fail("cannot call " + method.getName(), e, false);
        }
    }

    /** Calls the method of that name and parameter types declared by the class or its supertypes. */
    public static Object invokeMethod(Class<?> clazz, Object target, String name, Class[] types, Object[] args) {
        // Goes through the cache, so repeated calls with the same name and types reuse the Method
        // found.
        return invoke(findMethod(clazz, name, types), target, args);
    }

    /** Calls the target's lookup method of that name with the key as its one argument. */
    public static Object lookupPropertyValue(Object target, String name, Class[] types, String key) {
        // The types must describe one parameter that fits the key, for example
        // ReflectionFlags.STRING_PARAM.
        return invokeMethod(target, name, types, new Object[] {key});
    }

    public static Object invokeMethod(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(classOf(target, name), target, name, types, args);
    }

    public static Object invokeMethod(Object target, String name) {
        // NO_PARAM_TYPES asks for a method without parameters; a method of the same name that
        // takes arguments is not chosen.
        return invokeMethod(target, name, NO_PARAM_TYPES, NO_ARGS);
    }

    public static Object invokeMethod(Object target, String name, boolean accessible) {
        return invokeMethod(target, name);
    }

    /** Calls a method without arguments and logs a failure to the caller's logger instead of throwing. */
    public static Object invokeMethod(Logger log, Object target, String name) {
        try {
            return invokeMethod(target, name);
        } catch (ReflectionException e) {
            if (log.isDebugEnabled()) {
                log.debug("Cannot call " + name, e);
            }
            return null;
        }
    }

    public static Object invoke(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static Object invoke(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(target, name, types, args);
    }

    public static Object invokeWithArgs(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(target, name, types, args);
    }

    public static Object invokeMethodWithArgs(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(target, name, types, args);
    }

    public static Object invokeMethodWithTypes(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(target, name, types, args);
    }

    public static Object invokeWithTypes(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(target, name, types, args);
    }

    public static Object invokeMethodWithFlags(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(target, name, types, args);
    }

    public static Object callMethodWithArgs(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(target, name, types, args);
    }

    public static Object invokeChain(Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(target, name, types, args);
    }

    public static Object invokeClassMethod(Class<?> clazz, Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(clazz, target, name, types, args);
    }

    public static Object invokeMethodOfClass(Class<?> clazz, Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(clazz, target, name, types, args);
    }

    public static Object invokeMethodOnClass(Class<?> clazz, Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(clazz, target, name, types, args);
    }

    public static Object invokeMethodOn(Class<?> clazz, Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(clazz, target, name, types, args);
    }

    public static Object invokeStaticMethod(Class<?> clazz, Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(clazz, target, name, types, args);
    }

    public static Object callStaticMethod(Class<?> clazz, Object target, String name, Class[] types, Object[] args) {
        return invokeMethod(clazz, target, name, types, args);
    }

    public static Object invokeNoArgs(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static Object invokeNoArg(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static Object invokeNoArgMethod(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static Object callMethod(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static Object callGetter(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static Object invokeGetter(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static Object invokeByName(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static Object invokeDeclared(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static Object invokeBooleanGetter(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static Object invokeIntegerMethod(Object target, String name) {
        return invokeMethod(target, name);
    }

    public static Object invokeAccessible(Object target, String name, boolean accessible) {
        return invokeMethod(target, name);
    }

    /** Calls a chain of methods without arguments, each on the result of the one before. */
    public static Object invokeChain(Object target, String[] names) {
        // Each call is made on the result of the previous one. A null result before the last name
        // stops the chain with an expected failure naming the next method.
        Object value = target;
        for (String name : names) {
            value = invokeMethod(value, name);
        }
        return value;
    }

    /**
     * Calls the getters in turn, each on the result of the one before; a failure is recorded in
     * the status and gives null.
     */
    public static Object invokeGetters(Object target, String[] getters, ReflectionStatus status) {
        // The status is only ever set to failed, never back to successful, so a status passed to
        // several calls reports whether any of them failed; a new ReflectionStatus starts as
        // successful.
        try {
            return invokeChain(target, getters);
        } catch (ReflectionException e) {
            status.setSuccessful(false);
            status.setMessage(e.getMessage());
            return null;
        }
    }

    public static Object invokePath(Object target, String[] names) {
        return invokeChain(target, names);
    }

    public static Object invoke(Object target, String[] names) {
        return invokeChain(target, names);
    }

    public static Object invokeGetterChain(Object target, List<String> names) {
        return invokeChain(target, names.toArray(new String[0]));
    }

    public static Object invokeGetterChain(Object target, String dottedNames) {
        return invokeChain(target, dottedNames.split("\\."));
    }

    /** Calls the first of the named methods without arguments that the target has. */
    public static Object invokeFirst(Object target, String[] names) {
        // Only the first name the class has is called; if that call fails, the failure propagates
        // and later names are not tried. A null target fails on the first name.
        for (String name : names) {
            Method method = lookupMethod(classOf(target, name), name, NO_PARAM_TYPES);
            if (method != null) {
                return invoke(method, target, NO_ARGS);
            }
        }
        throw fail("none of the methods " + java.util.Arrays.toString(names), null, true);
    }

    public static Object invokeFirstMethod(Object target, String[] names) {
        return invokeFirst(target, names);
    }

    /** Calls a method without arguments; a failure is recorded in the outcome and gives null. */
    public static Object invokeOpportunistic(Object target, String name, CallOutcome outcome) {
        // Marks success only after the call returned, so an exception skips it.
        try {
            Object result = invokeMethod(target, name);
            outcome.succeeded();
            return result;
        } catch (ReflectionException e) {
            // Keeps the root cause: the exception the method threw, or the access error. A method
            // that is simply absent has no cause, so the ReflectionAccessException itself is kept.
            outcome.failed(e.getCause() != null ? e.getCause() : e);
            return null;
        }
    }

    public static Method findMethod(Object target, String name) {
        // Returns null instead of throwing, for a null target or an absent method. Types null
        // means any arity, and this path skips the cache.
        return target == null ? null : lookupMethod(target.getClass(), name, null);
    }

    public static Method findMethod(String name, Object target, Class[] types) {
        return findMethod(classOf(target, name), name, types);
    }

    /** The method declared by the class of that name among the target's supertypes. */
    public static Method findMethod(String className, String name, Object target, Class[] types) {
        // Walks superclasses only, comparing exact names, so interfaces are not considered. The
        // method is then looked up from that class upward through the cache.
        for (Class<?> c = classOf(target, name); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return findMethod(c, name, types);
            }
        }
        throw fail("no class " + className + " above " + target.getClass().getName(), null, true);
    }

    /** Whether call graphs take the wall time and the CPU time of their frames; off unless switched on. */
    public static volatile boolean wallTimeEnabled;
    public static volatile boolean cpuTimeEnabled;

    public static boolean isWallTimeEnabled(Object transaction) {
        return wallTimeEnabled;
    }

    public static boolean isCpuTimeEnabled(Object transaction) {
        return cpuTimeEnabled;
    }

    public static boolean hasMethod(Class<?> clazz, String name) {
        // Any arity counts, since types is null.
        return lookupMethod(clazz, name, null) != null;
    }

    // ----- classes

    public static Class<?> loadClass(String name, boolean initialize, ClassLoader loader) {
        // Class.forName with initialize true runs the class's static initializers on first load.
        try {
            return Class.forName(name, initialize, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            // A class the loader cannot find is expected. A LinkageError, such as a failing static
            // initializer, is not.
            throw fail("cannot load " + name, e, e instanceof ClassNotFoundException);
        }
    }

    public static Class<?> loadClass(String name, boolean initialize, Class<?> neighbour) {
        return loadClass(name, initialize, neighbour.getClassLoader());
    }

    /** Loads the class; a class that the loader does not find is reported to the caller as such. */
    public static Class<?> forName(String name, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
        // Unlike loadClass, the checked ClassNotFoundException reaches the caller unwrapped, and
        // linkage errors are not caught.
        return Class.forName(name, initialize, loader);
    }

    public static Object newInstance(Class<?> clazz) {
        try {
            // Only a constructor without parameters. Its absence is the expected
            // NoSuchMethodException case; an exception from the constructor is unwrapped to its
            // cause and is not expected.
            return accessible(clazz.getDeclaredConstructor()).newInstance();
        } catch (InvocationTargetException e) {
            throw fail("constructor of " + clazz.getName() + " threw", e.getCause(), false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw fail("cannot create " + clazz.getName(), e, e instanceof NoSuchMethodException);
        }
    }

    /** Creates an instance through the constructor of those parameter types. */
    public static Object newInstance(Class<?> clazz, Class[] types, Object[] args) {
        try {
            // getDeclaredConstructor needs the exact parameter types, without the boxing that
            // method lookup allows.
            return accessible(clazz.getDeclaredConstructor(types)).newInstance(args);
        } catch (InvocationTargetException e) {
            throw fail("constructor of " + clazz.getName() + " threw", e.getCause(), false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw fail("cannot create " + clazz.getName(), e, e instanceof NoSuchMethodException);
        }
    }

    public static Object newInstance(String className, ClassLoader loader) {
        // Initializes the class before creating the instance.
        return newInstance(loadClass(className, true, loader));
    }

    /** Whether the class, one of its superclasses or one of their interfaces has that name. */
    public static boolean isAssignableTo(Class<?> clazz, String typeName) {
        // Compares names, not Class objects, so a type of that name from any class loader matches
        // and the agent need not load it. ArrayList with java.util.Collection gives true through
        // List, whose own interfaces the recursion searches.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(typeName)) {
                return true;
            }
            for (Class<?> i : c.getInterfaces()) {
                if (isAssignableTo(i, typeName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a superclass of the class has a name the rule matches. */
    public static boolean extendsMatchingClass(Class<?> clazz, StringMatch rule) {
        // Starts at the superclass, so the class's own name is not matched, and interfaces are not
        // looked at.
        for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
            if (rule.matchString(c.getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean extendsClass(Class<?> clazz, StringMatch rule) {
        return extendsMatchingClass(clazz, rule);
    }

    public static boolean extendsClass(Class<?> clazz, String typeName) {
        // Checks the superclass chain and the interfaces of those superclasses; the interfaces the
        // class itself declares are not included.
        return clazz.getSuperclass() != null && isAssignableTo(clazz.getSuperclass(), typeName);
    }

    /** Whether an interface that the class implements, directly or not, has a name the rule matches. */
    public static boolean implementsMatchingInterface(Class<?> clazz, StringMatch rule) {
        // Each interface is matched by name and then searched for superinterfaces; the names of
        // the classes themselves are never matched.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (rule.matchString(i.getName()) || implementsMatchingInterface(i, rule)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean exposesMatchingInterface(Class<?> clazz, StringMatch rule) {
        return implementsMatchingInterface(clazz, rule);
    }

    public static boolean inheritsFromClass(Class<?> clazz, String typeName) {
        return isAssignableTo(clazz, typeName);
    }

    public static boolean matchesClass(String typeName, Object target) {
        return isInstanceOf(typeName, target);
    }

    public static boolean implementsInterface(Class<?> clazz, String typeName) {
        return isAssignableTo(clazz, typeName);
    }

    public static boolean implementsType(Class<?> clazz, String typeName) {
        return isAssignableTo(clazz, typeName);
    }

    public static boolean isSubclassOf(Class<?> clazz, String typeName) {
        return isAssignableTo(clazz, typeName);
    }

    public static boolean isInstanceOf(String typeName, Object target) {
        // A null target is an instance of nothing.
        return target != null && isAssignableTo(target.getClass(), typeName);
    }

    /** Whether the target is an instance of the named type as its own class loader loads it; a type that loader does not find is reported as such. */
    public static boolean isLoadedInstanceOf(String typeName, Object target) throws ClassNotFoundException {
        // Resolves the name through the target's own loader without initializing the class, so
        // unlike isInstanceOf this compares real types. A bootstrap class has a null loader, which
        // Class.forName treats as the bootstrap loader.
        return target != null && forName(typeName, false, target.getClass().getClassLoader()).isInstance(target);
    }

    public static boolean isInstanceByName(String typeName, Object target) {
        return isInstanceOf(typeName, target);
    }

    public static boolean checkByName(String typeName, Object target) {
        return isInstanceOf(typeName, target);
    }

    public static boolean isInstanceOf(Class<?> type, Object target) {
        // A null type gives false, and Class.isInstance gives false for a null target.
        return type != null && type.isInstance(target);
    }

    public static boolean isInstance(Class<?> type, Object target) {
        return isInstanceOf(type, target);
    }

    public static boolean isAssignable(Class<?> clazz, Class<?> type) {
        return isSubtypeOf(clazz, type);
    }

    public static boolean isSubtypeOf(Class<?> clazz, Class<?> type) {
        // Argument order matters: true when clazz is type or a subtype of it.
        return type.isAssignableFrom(clazz);
    }

    public static String getClassName(Class<?> clazz) {
        return clazz == null ? null : clazz.getName();
    }

    public static String getClassName(Object target) {
        return target == null ? null : target.getClass().getName();
    }

    public static String classNameOf(Class<?> clazz) {
        return getClassName(clazz);
    }

    public static String getClassKey(Class<?> clazz) {
        return getClassName(clazz);
    }

    public static String getShortName(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    public static String getSimpleClassName(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    /** The class name of the object, or the given name when there is no object. */
    public static String getObjectTypeName(Object target, String className) {
        return target != null ? target.getClass().getName() : className;
    }

    /** The class name with the loader that defined it. */
    public static String describeClass(Class<?> clazz) {
        // For example java.lang.String [null], since a bootstrap class has no loader object; other
        // classes show their loader's toString in the brackets.
        return clazz == null ? "null" : clazz.getName() + " [" + clazz.getClassLoader() + "]";
    }

    public static String describe(Class<?> clazz) {
        return describeClass(clazz);
    }

    public static String describe(Object target) {
        // Adds the object's own toString after the class description.
        return target == null ? "null" : describeClass(target.getClass()) + " " + target;
    }

    /** Appends the class's hierarchy, fields and methods. */
    public static void dumpClass(Class<?> clazz, StringBuilder out) {
        // Starts at the class itself and goes up to Object: one header line per class, then its
        // declared fields and methods indented by two spaces. Interfaces are not listed.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            out.append(describeClass(c)).append('\n');
            for (Field f : c.getDeclaredFields()) {
                out.append("  field ").append(f).append('\n');
            }
            for (Method m : c.getDeclaredMethods()) {
                out.append("  method ").append(m).append('\n');
            }
        }
    }

    public static void dumpClassInfo(Class<?> clazz) {
        // The dump is built only when debug is on, since it walks every declared member of the
        // hierarchy.
        if (LOG.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            dumpClass(clazz, sb);
            LOG.debug(sb.toString());
        }
    }

    // ----- annotations

    private static Object attribute(Annotation[] annotations, Set<String> typeNames, String attribute) {
        // Annotations are matched by type name, so the agent needs no link to the annotation
        // types.
        for (Annotation a : annotations) {
            if (typeNames.contains(a.annotationType().getName())) {
                // Reads the attribute by calling the annotation's element method through the
                // cached lookup. Only the first matching annotation is read; a missing attribute
                // throws an expected failure rather than trying the next one.
                return invokeMethod(a.annotationType(), a, attribute, NO_PARAM_TYPES, NO_ARGS);
            }
        }
        // Null when none of the named annotations is present.
        return null;
    }

    public static boolean hasClassAnnotation(Class<?> clazz, String typeName) {
        return hasAnnotation(clazz, typeName);
    }

    public static boolean hasAnnotation(Class<?> clazz, String typeName) {
        // getAnnotations also returns annotations from a superclass when their type is marked
        // inherited.
        for (Annotation a : clazz.getAnnotations()) {
            if (a.annotationType().getName().equals(typeName)) {
                return true;
            }
        }
        return false;
    }

    /** An attribute of the first of the named annotations on the class, or null. */
    public static Object getAnnotationAttribute(Class<?> clazz, Set<String> typeNames, String attribute) {
        return attribute(clazz.getAnnotations(), typeNames, attribute);
    }

    public static Object getAnnotationAttribute(Method method, String typeName, String attribute) {
        return attribute(method.getAnnotations(), java.util.Collections.singleton(typeName), attribute);
    }

    public static Object readMethodAttribute(Method method, String typeName, String attribute) {
        return getAnnotationAttribute(method, typeName, attribute);
    }

    public static Object getValue(Method method, String typeName, String attribute) {
        return getAnnotationAttribute(method, typeName, attribute);
    }

    public static Object readAttribute(Object target, String typeName, String attribute) {
        // Reads annotations of the target's class, not of the target itself; a null target is an
        // expected failure.
        return getAnnotationAttribute(classOf(target, typeName), java.util.Collections.singleton(typeName), attribute);
    }

    // ----- operation signatures, as name(arg, arg, ...)

    private static String[] arguments(String call, int open) {
        // Takes the text between index open and the last ')' and splits it on commas with their
        // surrounding spaces. Without a ')' after open, the rest of the string is used. For op(7,
        // true) with open 2, the pieces are 7 and true; op() gives none.
        int close = call.lastIndexOf(')');
        String inner = call.substring(open + 1, close < open ? call.length() : close).trim();
        return inner.isEmpty() ? new String[0] : inner.split("\\s*,\\s*");
    }

    /** The types of the literal arguments after index open: int, long, boolean or String. */
    public static Class<?>[] parseParameterTypes(String call, int open) {
        // Types follow the parsed values and are primitive for numbers and booleans, so op(7, x)
        // gives {int, String}; method lookup boxes them when matching declared parameters.
        Object[] values = parseParameterValues(call, open);
        Class<?>[] types = new Class<?>[values.length];
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            types[i] = v instanceof Integer ? int.class : v instanceof Long ? long.class
                    : v instanceof Boolean ? boolean.class : String.class;
        }
        return types;
    }

    public static Object[] parseParameterValues(String call, int open) {
        String[] args = arguments(call, open);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            // Only lower-case true and false become booleans; any other text goes on to the number
            // check.
            if (a.equals("true") || a.equals("false")) {
                values[i] = Boolean.valueOf(a);
                continue;
            }
            try {
                // Numbers that fit an int become Integer, larger ones Long: 7 gives Integer 7,
                // while 3000000000 gives a Long, since casting it to int changes the value.
                long l = Long.parseLong(a);
                values[i] = l == (int) l ? (Object) Integer.valueOf((int) l) : Long.valueOf(l);
            } catch (NumberFormatException e) {
                // Anything else stays a string. A quoted piece loses its quotes, while an unquoted
                // piece such as 1.5 or x, or a lone quote, stays as it is.
                values[i] = a.length() > 1 && a.startsWith("\"") && a.endsWith("\"") ? a.substring(1, a.length() - 1) : a;
            }
        }
        return values;
    }
}
