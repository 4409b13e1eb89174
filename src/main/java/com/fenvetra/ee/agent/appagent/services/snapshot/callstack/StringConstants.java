/*
 * Holds five package-visible message constants, built once when the class loads. Each comes from
 * its own literal through an identical loop that XORs every char with one of five keys chosen by
 * its index modulo 5. Each result is then interned. The constants are assigned in the order
 * fourth, second, first, third, fifth, each from a fresh char array.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

class StringConstants
{
    /**
     * Assigned exactly once in the static block below, as Java requires for static final fields.
     */
    static final String FIRST_MESSAGE;
    static final String SECOND_MESSAGE;
    static final String THIRD_MESSAGE;
    static final String FOURTH_MESSAGE;
    static final String FIFTH_MESSAGE;

    static {
        // toCharArray returns a new array, so decoding in place leaves the literal itself
        // unchanged.
        String encoded = "";
        char[] chars = (encoded).toCharArray();
        // The length is cached once, and the key cycles through five values as the index modulo 5
        // runs from 0 to 4.
        for (int index = 0, length = chars.length; length > index; ++index) {
            final int position = index % 5;
            int key = 0;
            switch (position) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 74;
                    break;
                }
                case 2: {
                    key = 93;
                    break;
                }
                case 3: {
                    key = 124;
                    break;
                }
                default: {
                    key = 46;
                    break;
                }
            }
            // XOR with the same key that produced a stored char restores it, so each char is
            // decoded independently of its neighbours.
            chars[index] ^= (char)key;
        }
        // new String copies the array, so reusing chars for the next constant cannot change this
        // one.
        FOURTH_MESSAGE = new String(chars).intern();
        encoded = "";
        // Same five-key loop as above, now applied to the second literal.
        chars = encoded.toCharArray();
        for (int index = 0, length = chars.length; length > index; ++index) {
            final int position = index % 5;
            int key = 0;
            switch (position) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 74;
                    break;
                }
                case 2: {
                    key = 93;
                    break;
                }
                case 3: {
                    key = 124;
                    break;
                }
                default: {
                    key = 46;
                    break;
                }
            }
            chars[index] ^= (char)key;
        }
        // Interning lets this constant share one instance with any equal string.
        SECOND_MESSAGE = new String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        for (int index = 0, length = chars.length; length > index; ++index) {
            final int position = index % 5;
            int key = 0;
            switch (position) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 74;
                    break;
                }
                case 2: {
                    key = 93;
                    break;
                }
                case 3: {
                    key = 124;
                    break;
                }
                default: {
                    key = 46;
                    break;
                }
            }
            chars[index] ^= (char)key;
        }
        // Decoded from the third literal with the same keys.
        FIRST_MESSAGE = new String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        for (int index = 0, length = chars.length; length > index; ++index) {
            final int position = index % 5;
            int key = 0;
            switch (position) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 74;
                    break;
                }
                case 2: {
                    key = 93;
                    break;
                }
                case 3: {
                    key = 124;
                    break;
                }
                default: {
                    key = 46;
                    break;
                }
            }
            chars[index] ^= (char)key;
        }
        // Decoded from the fourth literal with the same keys.
        THIRD_MESSAGE = new String(chars).intern();
        encoded = "";
        chars = encoded.toCharArray();
        for (int index = 0, length = chars.length; length > index; ++index) {
            final int position = index % 5;
            int key = 0;
            switch (position) {
                case 0: {
                    key = 65;
                    break;
                }
                case 1: {
                    key = 74;
                    break;
                }
                case 2: {
                    key = 93;
                    break;
                }
                case 3: {
                    key = 124;
                    break;
                }
                default: {
                    key = 46;
                    break;
                }
            }
            chars[index] ^= (char)key;
        }
        // Last constant assigned, which completes the static initialisation.
        FIFTH_MESSAGE = new String(chars).intern();
    }
}
