/*
 * Holds one string computed once at class load and returned by toString, so every instance shares
 * the same single decoded value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

final class ConstantLabel {
    private static final String value = xorDecode("".toCharArray());

    @Override
    public String toString() {
        return value;
    }

    /**
     * XORs each char in place with a key chosen by index modulo 5 (for example, index 7 uses the
     * case-2 key), then interns the result so equal labels share one String.
     */
    private static String xorDecode(char[] encoded) {
        for (int i = 0, length = encoded.length; i < length; ++i) {
            final char key;
            switch (i % 5) {
                case 0:
                    key = (char) 107;
                    break;
                case 1:
                    key = (char) 4;
                    break;
                case 2:
                    key = (char) 11;
                    break;
                case 3:
                    key = (char) 84;
                    break;
                default:
                    key = (char) 3;
                    break;
            }
            encoded[i] ^= key;
        }
        return new String(encoded).intern();
    }
}
