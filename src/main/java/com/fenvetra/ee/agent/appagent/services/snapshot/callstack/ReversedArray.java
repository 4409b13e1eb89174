/*
 * Presents an array in reverse order without copying it: index zero reads the last element and
 * index size()-1 reads the first. The constructor keeps the caller's array, so later writes to
 * that array show through, and toString puts a fixed prefix before the contents in their stored
 * order.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.collections.CollectionUtil;

public final class ReversedArray<T>
{
    private final T[] elements;
    /**
     * Cached once; a Java array cannot change length, so this always equals elements.length.
     */
    private final int length;
    
    public ReversedArray(final T[] elements) {
        this.elements = elements;
        this.length = elements.length;
    }
    
    public T getReversed(final int n) {
        // With length 4, n=0 reads index 3 and n=3 reads index 0; n outside 0..length-1 throws
        // ArrayIndexOutOfBoundsException.
        return this.elements[this.length - 1 - n];
    }
    
    public int size() {
        return this.length;
    }
    
    @Override
    public String toString() {
        return com.fenvetra.ee.agent.appagent.services.snapshot.callstack.ReversedArray.toStringPrefix + CollectionUtil.arrayToString(this.elements);
    }
    
    // Decodes a string by XOR-ing each character with a repeating five-character key
    private static String unscramble(char[] chars) {
        // Overwrites the given array in place, so callers pass a fresh char array.
        for (int n2 = chars.length, i = 0; i < n2; ++i) {
            char c2;
            switch (i % 5) {
                case 0: {
                    c2 = '~';
                    break;
                }
                case 1: {
                    c2 = '\\';
                    break;
                }
                case 2: {
                    c2 = ' ';
                    break;
                }
                case 3: {
                    c2 = 'K';
                    break;
                }
                default: {
                    c2 = ']';
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ c2);
        }
        return new String(chars).intern();
    }
    
    private static final String toStringPrefix;
    
    static {
        toStringPrefix = unscramble("".toCharArray());
    }
}
