package com.fenvetra.ee.util.javaspecific;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A snapshot of the keys or values of a {@link BoundedMap}, to be iterated while the map changes.
 * It is a list of the elements and also an iterator and enumeration over them; {@link #remove()} removes the
 * entry of the element last returned from the map.
 *
 * @param <E> the element type
 * @param <V> the type of the map's other side
 */
public class MapIterator<E, V> extends ArrayList<E> implements Iterator<E>, Enumeration<E> {

    private final Map<?, ?> source;
    private final List<?> keys;
    private int cursor;

    MapIterator(Map<?, ?> source, List<?> keys, Collection<? extends E> elements) {
        super(elements);
        this.source = source;
        this.keys = keys;
    }

    public boolean hasNext() {
        return cursor < size();
    }

    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return get(cursor++);
    }

    public boolean hasMoreElements() {
        return hasNext();
    }

    public E nextElement() {
        return next();
    }

    public void remove() {
        if (cursor == 0) {
            throw new IllegalStateException();
        }
        source.remove(keys.get(cursor - 1));
    }
}
