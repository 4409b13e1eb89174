/*
 * Holds seven public message constants for the proxy package. Each is produced once, at class
 * initialization, by decode. decode XORs every character with one of five masks chosen by index
 * modulo 5 and returns an interned string, so equal values share one instance.
 */
package com.appdynamics.ee.agent.proxy;

public final class ProxyMessages {

    public static final String valueA = decode("");

    public static final String valueB = decode("");

    public static final String valueC = decode("");

    public static final String valueD = decode("");

    public static final String valueE = decode("");

    public static final String valueF = decode("");

    public static final String valueG = decode("");

    // Removes the XOR mask from an encoded string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        // Index 0 and index 5 use the same mask; because XOR is its own inverse, decoding the
        // output again gives back the input.
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 52;
                    break;
                case 1:
                    chars[i] ^= 70;
                    break;
                case 2:
                    chars[i] ^= 20;
                    break;
                case 3:
                    chars[i] ^= 21;
                    break;
                default:
                    chars[i] ^= 39;
                    break;
            }
        }
        return new String(chars).intern();
    }

}
