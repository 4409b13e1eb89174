/*
 * Holds three string constants, each produced when the class loads by passing a character array
 * through decode.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

public class SnapshotConstants {

    public static final String valueOne = decode("".toCharArray());

    public static final String valueThree = decode("".toCharArray());

    public static final String valueTwo = decode("".toCharArray());

    /**
     * Rewrites the given array in place, XORing each char with a key picked by its position modulo
     * 5 (23, 49, 81, 18, 83), so position 6 uses 49. Running it twice restores the input, and the
     * result is interned.
     */
    private static String decode(char[] cs) {
        int len = cs.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0: {
                    cs[i] = (char) (cs[i] ^ 23);
                    break;
                }
                case 1: {
                    cs[i] = (char) (cs[i] ^ 49);
                    break;
                }
                case 2: {
                    cs[i] = (char) (cs[i] ^ 81);
                    break;
                }
                case 3: {
                    cs[i] = (char) (cs[i] ^ 18);
                    break;
                }
                default: {
                    cs[i] = (char) (cs[i] ^ 83);
                    break;
                }
            }
        }
        return new String(cs).intern();
    }
}
