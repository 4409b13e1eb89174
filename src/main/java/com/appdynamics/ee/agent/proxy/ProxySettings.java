/*
 * Holds ten public setting-name constants and a fixed timeout for the proxy package. The names
 * come from decode at class initialization. decode XORs each character with one of five masks
 * cycling by index modulo 5 and interns the result, so matching names share one instance.
 */
package com.appdynamics.ee.agent.proxy;

public class ProxySettings {

    public static final String settingB = decode("");

    public static final String settingC = decode("");

    public static final String settingD = decode("");

    public static final String settingE = decode("");

    public static final String settingF = decode("");

    public static final String settingG = decode("");

    public static final String settingH = decode("");

    public static final String settingI = decode("");

    public static final String settingJ = decode("");

    public static final String settingK = decode("");

    /**
     * 60 seconds, expressed in milliseconds; the long suffix keeps the product in long arithmetic.
     */
    public static final long timeoutMillis = 60 * 1000L;

    // Removes the XOR mask from an encoded string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        // Each position uses the mask for its index modulo 5, for example index 6 uses the same
        // mask as index 1.
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 61;
                    break;
                case 1:
                    chars[i] ^= 29;
                    break;
                case 2:
                    chars[i] ^= 90;
                    break;
                case 3:
                    chars[i] ^= 22;
                    break;
                default:
                    chars[i] ^= 35;
                    break;
            }
        }
        return new String(chars).intern();
    }
}
