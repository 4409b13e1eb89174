package com.fenvetra.ee.util.collections.bounded;

import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread-safe FIFO buffer that refuses new elements once it holds as many as its capacity;
 * the capacity is a changeable value, so that it can be adjusted while the buffer is in use.
 */
public class BoundedBuffer<E> extends AbstractQueue<E> {

    private final ConcurrentLinkedQueue<E> items = new ConcurrentLinkedQueue<E>();
    private final AtomicInteger size = new AtomicInteger();
    private final ConfigurationChangeEvent capacity;

    public BoundedBuffer(int capacity) {
        this.capacity = new ConfigurationChangeEvent(capacity);
    }

    public ConfigurationChangeEvent getCapacity() {
        return capacity;
    }

    public boolean offer(E e) {
        if (size.incrementAndGet() > capacity.get()) {
            size.decrementAndGet();
            return false;
        }
        items.offer(e);
        return true;
    }

    public E poll() {
        E e = items.poll();
        if (e != null) {
            size.decrementAndGet();
        }
        return e;
    }

    public E peek() {
        return items.peek();
    }

    public int size() {
        return size.get();
    }

    public Iterator<E> iterator() {
        final Iterator<E> it = items.iterator();
        return new Iterator<E>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public E next() {
                return it.next();
            }

            public void remove() {
                it.remove();
                size.decrementAndGet();
            }
        };
    }
}
