/*
 * Keeps records in an array sorted ascending by the comparator, so removeFirst yields the
 * smallest. Each record's index field mirrors its slot and is renumbered after every insert or
 * removal, which lets remove find a record without searching. A record's value must not change
 * while it is queued, which is why TransactionRecord.update removes a record before adding to its
 * totals.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The records of a {@link TransactionHashTable} kept sorted by a comparator, so that the first one is
 * the one to evict.
 */
public class TransactionRecordQueue {

    private final Comparator<TransactionRecord> comparator;
    private TransactionRecord[] elements;
    private int size;

    public TransactionRecordQueue(int initialCapacity, Comparator<TransactionRecord> comparator) {
        this.comparator = comparator;
        this.elements = new TransactionRecord[Math.max(initialCapacity, 1)];
    }

    public void add(TransactionRecord record) {
        // Doubling always grows the array because the constructor makes its length at least 1: a
        // requested capacity of 0 grows 1, 2, 4.
        if (size == elements.length) {
            elements = Arrays.copyOf(elements, size * 2);
        }
        int index = Arrays.binarySearch(elements, 0, size, record, comparator);
        if (index < 0) {
            // A miss returns minus the insertion point, minus one: with values 3 and 7 queued,
            // adding 5 gives -2, so index 1.
            index = -index - 1;
        }
        System.arraycopy(elements, index, elements, index + 1, size - index);
        elements[index] = record;
        size++;
        // Every record from the insertion slot onward moved one place, so all their index fields
        // must be rewritten.
        renumber(index);
    }

    public boolean remove(TransactionRecord record) {
        int index = record.index;
        // A record that sits in another queue, has an index left over from an earlier state, or
        // was never placed (-1) fails these checks and is left untouched.
        if (index < 0 || index >= size || elements[index] != record) {
            return false;
        }
        removeAt(index);
        return true;
    }

    public TransactionRecord removeFirst() {
        return size == 0 ? null : removeAt(0);
    }

    private TransactionRecord removeAt(int index) {
        TransactionRecord record = elements[index];
        System.arraycopy(elements, index + 1, elements, index, size - index - 1);
        elements[--size] = null;
        record.index = -1;
        renumber(index);
        return record;
    }

    private void renumber(int from) {
        for (int i = from; i < size; i++) {
            elements[i].index = i;
        }
    }

    public int size() {
        return size;
    }

    /** The backing array, sorted in its first {@link #size()} places. */
    public TransactionRecord[] elements() {
        return elements;
    }
}
