/*
 * Stores transaction records keyed by the pair of web request URI and application name in a
 * chained hash table, while a TransactionRecordQueue built with a caller-supplied comparator holds
 * the same records in a separate order. put updates a matching record or inserts a new one;
 * putEvicting does the same but, before inserting, takes the head record out of the queue and
 * unlinks it from its bucket. The bucket array is a power of two that doubles up to 128 slots and
 * then stops growing, after which chains only lengthen. toArray copies the records in the queue's
 * element order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.ControlFlowFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Comparator;

public class TransactionHashTable {
    private static final Logger log = Logger.getLogger(decodeString(xorChars("")));
    /**
     * With the default load factor this gives a threshold of (int)(64 * 0.75) = 48 records before
     * the first resize.
     */
    private static final int INITIAL_CAPACITY = 64;
    /**
     * Upper limit for both the requested capacity and the bucket array length.
     */
    private static final int MAX_CAPACITY = 128;
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;
    /**
     * capacity * loadFactor; an insert made when size has reached this value triggers resize, and
     * it becomes Integer.MAX_VALUE once the array is at MAX_CAPACITY.
     */
    private int threshold;
    private float loadFactor;
    private TransactionRecord[] buckets;
    private int size = 0;
    /**
     * Second view of the same records; sized from the clamped initialCapacity, not the rounded
     * bucket count.
     */
    private TransactionRecordQueue order;
    private static final String[] strings = new String[]{decodeString(xorChars("")), decodeString(xorChars(""))};

    /**
     * Rejects a negative capacity and a load factor that is non-positive or NaN, clamps the
     * capacity to 128, then rounds it up to a power of two. For example 100 becomes 128 with
     * threshold 96, and 0 becomes 1 with threshold (int)0.75 = 0, so the first insert already
     * resizes to 2.
     */
    public TransactionHashTable(int initialCapacity, float loadFactor, Comparator<TransactionRecord> comparator) {
        int flag = ControlFlowFlags.loopExitFlag;
        if (initialCapacity < 0) {
            throw new IllegalArgumentException(strings[0] + initialCapacity);
        }
        if (initialCapacity > MAX_CAPACITY) {
            initialCapacity = MAX_CAPACITY;
        }
        if (loadFactor <= 0.0f || Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException(strings[1] + loadFactor);
        }
        int capacity = 1;
        while (capacity < initialCapacity) {
            capacity <<= 1;
            if (flag != 0) break;
        }
        this.loadFactor = loadFactor;
        this.threshold = (int)((float)capacity * loadFactor);
        this.buckets = new TransactionRecord[capacity];
        this.order = new TransactionRecordQueue(initialCapacity, comparator);
    }

    public TransactionHashTable(Comparator<TransactionRecord> comparator) {
        this(INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, comparator);
    }

    public int size() {
        return this.size;
    }

    /**
     * Masks off the low bits, which equals h mod length only because length is a power of two; a
     * negative hash still gives a non-negative index, e.g. h = 0x1234 with length 64 gives 0x34 =
     * 52.
     */
    static int indexFor(int h, int length) {
        return h & length - 1;
    }

    /**
     * Mixes high bits into the low bits so that masking with a small table length still depends on
     * the whole hash code.
     */
    static int hash(int h) {
        h ^= h >>> 20 ^ h >>> 12;
        return h ^ h >>> 7 ^ h >>> 4;
    }

    public void put(String webRequestUri, String applicationName, String rootBTID, String triggerData, int collectorID, int recordCount, int tlsReference, int windowID) {
        int flag = ControlFlowFlags.loopExitFlag;
        // Combines both keys by XOR of their hashCodes, so different pairs whose codes XOR to the
        // same value collide and are told apart by matches; a null URI or application name throws
        // NullPointerException here.
        int hash = TransactionHashTable.hash(webRequestUri.hashCode() ^ applicationName.hashCode());
        int index = TransactionHashTable.indexFor(hash, this.buckets.length);
        TransactionRecord current = this.buckets[index];
        while (current != null) {
            // The stored hash is compared first as a cheap filter before the full key match.
            if (current.hash == hash && current.matches(webRequestUri, applicationName)) {
                // A matching record is updated in place, with the order queue passed along; size
                // and buckets stay unchanged.
                current.update(webRequestUri, applicationName, rootBTID, triggerData, collectorID, recordCount, tlsReference, windowID, this.order);
                return;
            }
            current = current.next;
            if (flag != 0) break;
        }
        this.addEntry(hash, index, webRequestUri, applicationName, rootBTID, triggerData, collectorID, recordCount, tlsReference, windowID);
    }

    public void putEvicting(String webRequestUri, String applicationName, String rootBTID, String triggerData, int collectorID, int recordCount, int tlsReference, int windowID) {
        int flag = ControlFlowFlags.loopExitFlag;
        int hash = TransactionHashTable.hash(webRequestUri.hashCode() ^ applicationName.hashCode());
        int index = TransactionHashTable.indexFor(hash, this.buckets.length);
        TransactionRecord current = this.buckets[index];
        while (current != null) {
            // Same lookup as put; eviction happens only when the key is new.
            if (current.hash == hash && current.matches(webRequestUri, applicationName)) {
                current.update(webRequestUri, applicationName, rootBTID, triggerData, collectorID, recordCount, tlsReference, windowID, this.order);
                return;
            }
            current = current.next;
            if (flag != 0) break;
        }
        // Make room by dropping the record at the head of the order before inserting.
        TransactionRecord tr = this.order.removeFirst();
        // The evicted record may sit in the same bucket as the new key; addEntry reads the bucket
        // head again, so the precomputed index stays valid after this unlink.
        this.removeEntry(tr.hash, tr.webRequestUri, tr.applicationName);
        this.addEntry(hash, index, webRequestUri, applicationName, rootBTID, triggerData, collectorID, recordCount, tlsReference, windowID);
    }

    /**
     * Walks the chain tracking the predecessor: removing the head rewrites the bucket slot,
     * otherwise the predecessor's next skips the record. Returns false and leaves size unchanged
     * when no record matches.
     */
    private boolean removeEntry(int hash, String webRequestUri, String applicationName) {
        int flag = ControlFlowFlags.loopExitFlag;
        int index = TransactionHashTable.indexFor(hash, this.buckets.length);
        TransactionRecord previous = this.buckets[index];
        TransactionRecord current = previous;
        while (current != null) {
            TransactionRecord next = current.next;
            if (current.hash == hash && current.matches(webRequestUri, applicationName)) {
                --this.size;
                if (current == previous) {
                    this.buckets[index] = next;
                    if (flag == 0) {
                        return true;
                    }
                }
                previous.next = next;
                return true;
            }
            previous = current;
            current = next;
            if (flag != 0) break;
        }
        return false;
    }

    private void addEntry(int hash, int bucketIndex, String webRequestUri, String applicationName, String rootBTID, String triggerData, int collectorID, int recordCount, int tlsReference, int windowID) {
        TransactionRecord e = this.buckets[bucketIndex];
        // The new record becomes the chain head and links the old head as its next, so insertion
        // is constant time whatever the chain length.
        TransactionRecord newEntry = new TransactionRecord(e, hash, webRequestUri, applicationName, collectorID, recordCount, tlsReference, windowID, rootBTID, triggerData, -1);
        this.buckets[bucketIndex] = newEntry;
        this.order.add(newEntry);
        // Post-increment compares the count before this insert: with 64 buckets and threshold 48,
        // the 49th insert calls resize(128).
        if (this.size++ >= this.threshold) {
            this.resize(2 * this.buckets.length);
        }
    }

    /**
     * Capacities start as powers of two no larger than 128, so doubling always lands exactly on
     * 128 before this check stops further growth; threshold is then raised to Integer.MAX_VALUE so
     * later inserts never call resize again, and at 128 it would otherwise be 96.
     */
    void resize(int newCapacity) {
        // The bucket array stops growing at 128; further inserts only chain.
        if (this.buckets.length == MAX_CAPACITY) {
            this.threshold = Integer.MAX_VALUE;
            return;
        }
        TransactionRecord[] newTable = new TransactionRecord[newCapacity];
        this.transferTo(newTable);
        this.buckets = newTable;
        this.threshold = (int)((float)newCapacity * this.loadFactor);
    }

    /**
     * Relinks every record into newTable using its stored hash, so no hashCode is recomputed; each
     * record is pushed onto the head of its new chain, which reverses the order within a chain,
     * and the old slots are nulled as they are emptied.
     */
    void transferTo(TransactionRecord[] newTable) {
        int flag = ControlFlowFlags.loopExitFlag;
        TransactionRecord[] src = this.buckets;
        int newCapacity = newTable.length;
        for (int j = 0; j < src.length; ++j) {
            TransactionRecord e = src[j];
            if (e != null) {
                src[j] = null;
                do {
                    TransactionRecord next = e.next;
                    int i = TransactionHashTable.indexFor(e.hash, newCapacity);
                    e.next = newTable[i];
                    newTable[i] = e;
                    e = next;
                } while (e != null);
            }
            if (flag != 0) break;
        }
    }

    /**
     * Copies the first size() slots of the queue's backing array, so the returned array does not
     * change when the table does later, though it refers to the same record objects.
     */
    public TransactionRecord[] toArray() {
        TransactionRecord[] tmp = new TransactionRecord[this.order.size()];
        System.arraycopy(this.order.elements(), 0, tmp, 0, this.order.size());
        return tmp;
    }

    /**
     * Changes only single-character input, XORing that character with 96; text of any other length
     * is returned unchanged for decodeString.
     */
    private static char[] xorChars(String input) {
        char[] cs = input.toCharArray();
        if (cs.length == 1) {
            char[] arrn = cs;
            arrn[0] = (char)(arrn[0] ^ 96);
        }
        return cs;
    }

    /**
     * In-place positional XOR with five keys cycled by index % 5, then interned; the argument
     * array is overwritten, so callers hand in fresh copies.
     */
    private static String decodeString(char[] cs) {
        char[] cArray = cs;
        int n = cs.length;
        int n2 = 0;
        while (n > n2) {
            char[] arrc;
            switch (n2 % 5) {
                case 0: {
                    arrc = cArray;
                    int n3 = n2;
                    arrc[n3] = (char)(arrc[n3] ^ 48);
                    break;
                }
                case 1: {
                    arrc = cArray;
                    int n4 = n2;
                    arrc[n4] = (char)(arrc[n4] ^ 101);
                    break;
                }
                case 2: {
                    arrc = cArray;
                    int n5 = n2;
                    arrc[n5] = (char)(arrc[n5] ^ 53);
                    break;
                }
                case 3: {
                    arrc = cArray;
                    int n6 = n2;
                    arrc[n6] = (char)(arrc[n6] ^ 90);
                    break;
                }
                default: {
                    arrc = cArray;
                    int n7 = n2;
                    arrc[n7] = (char)(arrc[n7] ^ 96);
                }
            }
            ++n2;
        }
        String string = new String(cArray);
        return string.intern();
    }
}
