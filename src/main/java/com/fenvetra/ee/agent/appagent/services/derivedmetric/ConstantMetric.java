/*
 * Derived metric whose value is a fixed whole number, read once from an attribute of its
 * configuration element; getValue returns it widened to double, and toString shows it.
 */
package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import org.w3c.dom.Element;

public class ConstantMetric extends DerivedMetric {
    private final long value;

    public ConstantMetric(Element metricEl) {
        // Long.parseLong throws NumberFormatException when the attribute is absent (getAttribute
        // then yields an empty string) or is not an integer, such as "2.5", so construction fails
        // for such elements.
        this.value = Long.parseLong(metricEl.getAttribute(xorDecode("".toCharArray())));
    }

    @Override
    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return xorDecode("".toCharArray()) + value + '}';
    }

    // Decodes an obfuscated string by XOR with a repeating five-character key
    private static String xorDecode(char[] chars) {
        // Position i uses key i % 5, so the sixth character reuses the first key; chars is
        // modified in place before being interned.
        final int LEN = 5; /* Number of characters in the xor sequence */
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            char aChar = chars[i];
            int xorCode;
            switch (i % LEN) {
                case (0):
                    xorCode = 0x42;
                    break;
                case (1):
                    xorCode = 0x2b;
                    break;
                case (2):
                    xorCode = 0x54;
                    break;
                case (3):
                    xorCode = 0x75;
                    break;
                default:
                    xorCode = 0x70;
                    break;
            }
            chars[i] = (char) (aChar ^ xorCode);
        }
        return new String(chars).intern();
    }
}
