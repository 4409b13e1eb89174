/*
 * Holds six public string constants shared across the proxy package. Each is computed once, during
 * class initialization, by passing a literal through decode. decode XORs each character with one
 * of five masks chosen by its index modulo 5 and interns the result.
 */
package com.appdynamics.ee.agent.proxy;

public final class ProxyLabels {

    public static final String labelA = decode("");

    public static final String labelB = decode("");

    public static final String labelC = decode("");

    public static final String labelD = decode("");

    public static final String labelE = decode("");

    public static final String labelF = decode("");

    // Removes the XOR mask from an encoded string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        // The mask repeats every five positions, so index 7 uses the same mask as index 2, and
        // decoding twice restores the input.
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 99;
                    break;
                case 1:
                    chars[i] ^= 70;
                    break;
                case 2:
                    chars[i] ^= 94;
                    break;
                case 3:
                    chars[i] ^= 81;
                    break;
                default:
                    chars[i] ^= 101;
                    break;
            }
        }
        return new String(chars).intern();
    }

}
