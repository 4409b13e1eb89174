/*
 * Maps enum constants to names, ordinals and hashes, and names back to constants. Every method
 * taking two Objects delegates to nameOf, which ignores its second argument; describe and
 * forCounterType pass the constant twice. Every method taking an enum class and a name delegates
 * to toEnum, which trims the name and returns null for a null or unknown name instead of throwing.
 * Most int methods use the ordinal or a hash of the name, size counts the constants, and keysFor
 * lists every name in declaration order.
 */
package com.fenvetra.ee.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Names and lookups of the constants of the agent's and the controller's enums. The forms that
 * take a constant twice give the constant's name; the forms that take an enum class and a name
 * give the constant of that name, or null when there is none.
 */
public final class ConstantKeys {

    private ConstantKeys() {
    }

    /** The constant's name; for an object that is no enum constant, its text. */
    public static String nameOf(Object constant, Object same) {
        // A null constant gives null rather than the text "null" that String.valueOf would
        // produce.
        if (constant == null) {
            return null;
        }
        // An enum gives its declared name even when toString is overridden; any other object gives
        // its toString, e.g. Integer 7 gives "7".
        return constant instanceof Enum ? ((Enum<?>) constant).name() : String.valueOf(constant);
    }

    /**
     * The second argument is never read, here or in the other aliases below.
     */
    public static String lookup(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String lookupKey(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String createKey(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String toKey(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String keyFor(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String toName(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String typeName(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String enumName(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String policyName(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String of(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String stringOf(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String stringValue(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String toValue(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String toCode(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String codeOf(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String entityKey(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String displayNameOf(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String getDisplayName(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String resolveSubtype(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String resolve(Object constant, Object same) {
        return nameOf(constant, same);
    }

    public static String describe(Object constant) {
        // Passes the constant twice; only the first is used.
        return nameOf(constant, constant);
    }

    /** The metric name of a performance counter type: the constant's name. */
    public static String forCounterType(Enum<?> counterType) {
        // A null counter type gives null.
        return nameOf(counterType, counterType);
    }

    public static int indexOf(Enum<?> constant) {
        // Ordinals follow declaration order, so reordering an enum's constants changes these
        // indexes; a null constant throws NullPointerException.
        return constant.ordinal();
    }

    public static int ordinal(Enum<?> constant) {
        return constant.ordinal();
    }

    public static int hashOf(Enum<?> constant) {
        // Unlike Enum.hashCode, which is identity-based, this depends only on the name, so it is
        // stable across runs.
        return hashCodeOf(constant);
    }

    public static int hash(Enum<?> constant) {
        return hashCodeOf(constant);
    }

    /** The number of the enum's constants. */
    public static int size(Class<? extends Enum<?>> type) {
        // An enum with constants A, B and C gives 3.
        return type.getEnumConstants().length;
    }

    public static int entryPointIndex(Enum<?> constant) {
        return constant.ordinal();
    }

    public static int hashCodeOf(Enum<?> constant) {
        // Null gives 0; otherwise the name's String hash, e.g. "A" gives 65.
        return constant == null ? 0 : constant.name().hashCode();
    }

    /** The constant of that name, or null. */
    public static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        try {
            // The name is trimmed first, so " RED " finds RED; matching stays case-sensitive, so
            // "red" gives null.
            return Enum.valueOf(type, name.trim());
        } catch (IllegalArgumentException e) {
            // An unknown name gives null instead of the exception.
            return null;
        }
    }

    public static <E extends Enum<E>> E lookup(Class<E> type, String name) {
        // Same lookup as toEnum, as are the other class-and-name forms below.
        return toEnum(type, name);
    }

    public static <E extends Enum<E>> E lookupEnum(Class<E> type, String name) {
        return toEnum(type, name);
    }

    public static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
        return toEnum(type, name);
    }

    public static <E extends Enum<E>> E fromName(Class<E> type, String name) {
        return toEnum(type, name);
    }

    public static <E extends Enum<E>> E fromCode(Class<E> type, String name) {
        return toEnum(type, name);
    }

    public static <E extends Enum<E>> E enumValueOf(Class<E> type, String name) {
        return toEnum(type, name);
    }

    public static <E extends Enum<E>> E parse(Class<E> type, String name) {
        return toEnum(type, name);
    }

    public static <E extends Enum<E>> E parseEnum(Class<E> type, String name) {
        return toEnum(type, name);
    }

    /** The names of the enum's constants, in order. */
    public static <E extends Enum<E>> List<String> keysFor(Class<E> type) {
        // A new list on each call, so callers may change it.
        List<String> names = new ArrayList<>();
        for (E e : type.getEnumConstants()) {
            names.add(e.name());
        }
        return names;
    }
}
