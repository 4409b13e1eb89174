/*
 * Thin static helpers over the JDK collection classes: factories, copies, in-place changes,
 * null-tolerant sizes and hashes, and text forms. Most methods delegate to java.util.Collections
 * or Arrays. The copies pick a concrete class: HashMap for maps, and LinkedHashSet or ArrayList
 * for sets and lists, so only the map copies lose iteration order.
 */
package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.util.string.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factories, copies, comparisons and text forms of collections and arrays.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    // ----- factories and copies

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }

    public static <T> List<T> newList() {
        return new ArrayList<>();
    }

    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    public static <K, V> Map<K, V> emptyMap() {
        return Collections.emptyMap();
    }

    public static <T> Set<T> emptySet() {
        return Collections.emptySet();
    }

    public static <K, V> Map<K, V> copyOf(Map<K, V> map) {
        return new HashMap<>(map);
    }

    public static <T> Set<T> copyOf(Set<T> set) {
        return new LinkedHashSet<>(set);
    }

    public static <T> List<T> copyOf(List<T> list) {
        return new ArrayList<>(list);
    }

    /**
     * Copies into a LinkedHashMap before wrapping, so the result keeps the source's iteration
     * order and does not change when the source map later does.
     */
    public static <K, V> Map<K, V> toImmutableMap(Map<K, V> map) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public static <T> Collection<T> synchronizedCollection(Collection<T> c) {
        return Collections.synchronizedCollection(c);
    }

    /**
     * Arrays.asList is fixed-size; copying it into an ArrayList gives a list that can grow and
     * shrink and is separate from the array.
     */
    public static <T> List<T> asList(T[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <T> List<T> toList(T[] items) {
        return asList(items);
    }

    public static <T> Set<T> asSet(T[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    /** A concurrent set holding the items. */
    public static <T> Set<T> newConcurrentSet(T[] items) {
        // The set is backed by a ConcurrentHashMap, so several threads can change it. Like that
        // map it rejects nulls, so a null in the array throws NullPointerException.
        Set<T> set = ConcurrentHashMap.newKeySet();
        set.addAll(Arrays.asList(items));
        return set;
    }

    public static <T> T[] toArray(Collection<T> c, T[] array) {
        return c.toArray(array);
    }

    public static long[] toLongArray(Collection<Long> c) {
        long[] result = new long[c.size()];
        int i = 0;
        for (Long l : c) {
            result[i++] = l;
        }
        return result;
    }

    // ----- changes

    /** Adds the item unless the collection holds it already. */
    public static <T> boolean add(Collection<T> c, T item) {
        // Returns false without adding when an equal item is already present; otherwise returns
        // the result of the collection's own add.
        return !c.contains(item) && c.add(item);
    }

    public static <K, V> void putAll(Map<K, V> target, Map<? extends K, ? extends V> source) {
        // A null source is ignored rather than passed to putAll.
        if (source != null) {
            target.putAll(source);
        }
    }

    public static <T> boolean addAll(Collection<T> target, Collection<? extends T> source) {
        return target.addAll(source);
    }

    public static <T> boolean addAll(Collection<T> target, T[] items) {
        return Collections.addAll(target, items);
    }

    /** Copies the collection's items into the array, from its start. */
    public static <T> T[] copyToArray(T[] target, Collection<? extends T> source) {
        // Stops at the array's length, and slots past the source's size keep their old contents. A
        // 3-slot target with source [a, b, c, d] becomes [a, b, c].
        int i = 0;
        for (T item : source) {
            if (i == target.length) {
                break;
            }
            target[i++] = item;
        }
        return target;
    }

    public static <K, V> Map<K, V> copyMap(Map<K, V> map) {
        return new HashMap<>(map);
    }

    public static <V> Collection<V> values(Map<?, V> map) {
        return new ArrayList<>(map.values());
    }

    public static <T> void copyInto(List<T> source, List<T> target) {
        // Because the target is cleared first, passing the same list as both source and target
        // leaves it empty.
        target.clear();
        target.addAll(source);
    }

    public static <T> T removeAt(List<T> list, int index) {
        return list.remove(index);
    }

    /** Removes the later duplicates, keeping the order. */
    public static <T> void removeDuplicates(List<T> list) {
        // A LinkedHashSet keeps the first occurrence of each equal item in encounter order, so [b,
        // a, b, c, a] becomes [b, a, c].
        List<T> unique = new ArrayList<>(new LinkedHashSet<>(list));
        list.clear();
        list.addAll(unique);
    }

    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        Collections.sort(list);
    }

    public static <T> void sort(List<T> list, Comparator<? super T> order) {
        Collections.sort(list, order);
    }

    public static <T> void sort(T[] array, Comparator<? super T> order) {
        Arrays.sort(array, order);
    }

    public static int size(Collection<?> c) {
        // A null collection counts as empty.
        return c == null ? 0 : c.size();
    }

    // ----- comparison

    public static boolean arrayEquals(Object[] a, Object[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean arraysEqual(Object[] a, Object[] b) {
        return Arrays.equals(a, b);
    }

    public static int arrayHashCode(Object[] a) {
        return Arrays.hashCode(a);
    }

    public static int hashArray(Object[] a) {
        return Arrays.hashCode(a);
    }

    public static int hashCodeOf(Collection<?> c) {
        // A null collection hashes to 0.
        return c == null ? 0 : c.hashCode();
    }

    public static int mapHashCode(Map<?, ?> m) {
        return m == null ? 0 : m.hashCode();
    }

    // ----- text

    public static String arrayToString(Object[] items) {
        return Arrays.toString(items);
    }

    public static String format(Object[] items) {
        return Arrays.toString(items);
    }

    public static String toDebugString(Object[] items) {
        return Arrays.toString(items);
    }

    public static String describe(Collection<?> items) {
        return toLogString(items);
    }

    public static String toDisplayString(Collection<?> items) {
        return String.valueOf(items);
    }

    public static String toLogString(Collection<?> items) {
        // Prefixes the element count, so a list of x and y gives "2 [x, y]".
        return items == null ? "null" : items.size() + " " + items;
    }

    public static String mapToString(Map<?, ?> m) {
        return String.valueOf(m);
    }

    /** The array's items joined by commas. */
    public static String convertArray(Object[] items) {
        return StringUtils.join(items);
    }

    /** The map with each value as text; arrays as their joined items. */
    public static Map<String, String> convertMap(Map<String, ?> map) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : map.entrySet()) {
            Object v = e.getValue();
            // Only object arrays are joined. A primitive array is not an Object[] and goes through
            // String.valueOf, and a null value becomes "null". The LinkedHashMap keeps the
            // source's key order.
            result.put(e.getKey(), v instanceof Object[] ? convertArray((Object[]) v) : String.valueOf(v));
        }
        return result;
    }
}
