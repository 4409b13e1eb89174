/*
 * Returns a string's characters by calling, through ReflectionUtil.invokeByName, a method whose
 * name is held in a static table, and falls back to String.toCharArray when that call throws
 * anything. The static initializer fills the name and the debug message with decodeString on class
 * load, so both are ready before either lookup method can run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/**
 * Gets the characters of a string through reflection, falling back to a copy of them.
 */
public class CharArrayDecoder {
    
    /**
     * Index 0 holds the debug message logged on fallback, and index 1 holds the method name passed
     * to invokeByName.
     */
    private static final String[] strings = new String[2];

    static {
        strings[0] = decodeString("");
        strings[1] = decodeString("");
    }
    
    static char[] decodeToChars(final String encoded) throws ReflectionException2 {
        return (char[]) ReflectionUtil.invokeByName((Object) encoded, CharArrayDecoder.strings[1]);
    }
    
    /**
     * Catching Throwable means a failed reflective call or a failed cast to char[] still yields a
     * copy of the characters. A null argument still throws NullPointerException from toCharArray
     * in the catch block.
     */
    static char[] decodeOrFallback(final String encoded) {
        try {
            return decodeToChars(encoded);
        }
        catch (Throwable e) {
            SqlParser.log.debug(CharArrayDecoder.strings[0], e);
            return encoded.toCharArray();
        }
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(String encoded) {
        // Each char is XORed in place with one of five keys picked by index modulo 5, so the key
        // pattern repeats every five characters. The result is interned so equal results share one
        // instance.
        final char[] data = encoded.toCharArray();
        int key;
        for (int index = 0; data.length > index; ++index) {
            switch (index % 5) {
                case 0: {
                    key = 107;
                    break;
                }
                case 1: {
                    key = 65;
                    break;
                }
                case 2: {
                    key = 41;
                    break;
                }
                case 3: {
                    key = 34;
                    break;
                }
                default: {
                    key = 106;
                    break;
                }
            }
            data[index] ^= (char) key;
        }
        return new String(data).intern();
    }
}
