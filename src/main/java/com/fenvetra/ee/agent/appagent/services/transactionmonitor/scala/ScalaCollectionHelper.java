package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and extends Scala collections by reflection, through their public library API (iterator,
 * hasNext, next and the += of a mutable buffer), so that the agent needs no Scala classes itself.
 */
final class ScalaCollectionHelper {

    private ScalaCollectionHelper() {
    }

    /** The elements of a Scala collection, an Option's content, or an empty list when it is none. */
    static List<Object> elements(Logger logger, Object collection) {
        List<Object> result = new ArrayList<Object>();
        if (collection == null) {
            return result;
        }
        try {
            Object iterator = ReflectionUtil.invokeMethod(collection, "iterator");
            while (Boolean.TRUE.equals(ReflectionUtil.invokeMethod(iterator, "hasNext"))) {
                result.add(ReflectionUtil.invokeMethod(iterator, "next"));
            }
        } catch (ReflectionException e) {
            logger.debug("not a Scala collection: " + collection.getClass().getName(), e);
        }
        return result;
    }

    /** Appends an element to a mutable Scala buffer. */
    static void add(Logger logger, Object buffer, Object element) {
        try {
            ReflectionUtil.invokeMethod(buffer, "$plus$eq", new Class[] { Object.class }, new Object[] { element });
        } catch (ReflectionException e) {
            logger.error("cannot append to " + (buffer == null ? null : buffer.getClass().getName()), e);
        }
    }

    /** The elements as an array of the given type; elements of another type are left out. */
    @SuppressWarnings("unchecked")
    static <T> T[] toTypedArray(Logger logger, Object collection, Class<T> type) {
        List<T> typed = new ArrayList<T>();
        for (Object element : elements(logger, collection)) {
            if (type.isInstance(element)) {
                typed.add((T) element);
            }
        }
        return typed.toArray((T[]) Array.newInstance(type, typed.size()));
    }

    /** Each element mapped through the extractor, those it maps to null left out. */
    static <R> List<R> mapAll(Logger logger, Object collection, Extractor<Object, R> extractor) {
        List<R> result = new ArrayList<R>();
        for (Object element : elements(logger, collection)) {
            R value = extractor.extract(element);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /** The first element that the matcher accepts, or null. */
    static Object findFirst(Logger logger, Object collection, Matcher2 matcher) {
        if (!matcher.isEnabled()) {
            return null;
        }
        for (Object element : elements(logger, collection)) {
            if (matcher.matches(logger, element)) {
                return element;
            }
        }
        return null;
    }
}
