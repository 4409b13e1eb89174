/*
 * Exposes two interned string constants, FIRST and SECOND, each fixed once in the static
 * initializer and read directly by other classes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

public class ConstantStrings {

    public static final String FIRST;
    public static final String SECOND;

    // Decodes the XOR-encoded string constants.
    static {
        char[] ch = "".toCharArray();
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 0x1b : (i % 5 == 1 ? 'U' : (i % 5 == 2 ? 0x32 : (i % 5 == 3 ? 0x53 : 0x6)));
        SECOND = new String(ch).intern();
        ch = "".toCharArray();
        for (int i = 0, j = ch.length; i < j; ++i) ch[i] ^= i % 5 == 0 ? 0x1b : (i % 5 == 1 ? 'U' : (i % 5 == 2 ? 0x32 : (i % 5 == 3 ? 0x53 : 0x6)));
        FIRST = new String(ch).intern();
    }
}
