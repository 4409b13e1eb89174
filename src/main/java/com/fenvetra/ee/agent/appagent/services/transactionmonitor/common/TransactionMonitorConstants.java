/*
 * Holds five public string constants that other code reads directly. The static initializer builds
 * each one from a literal by XORing every character with a key character chosen by position, then
 * interns the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class TransactionMonitorConstants {
    /**
     * Each of the five fields is assigned exactly once, in the static block below, so it is set
     * before any caller can read it.
     */
    public static final String decodedConstantC;
    public static final String decodedConstantE;
    public static final String decodedConstantD;
    public static final String decodedConstantB;
    public static final String decodedConstantA;

    // Each constant is XOR-decoded with a repeating five-character key
    static {
        char[] chars1 = "".toCharArray();
        int length1 = chars1.length;
        // toCharArray returns a fresh array, so rewriting buffer1 in place leaves the literal
        // itself unchanged.
        char[] buffer1 = chars1;
        for (int index1 = 0; length1 > index1; ++index1) {
            // Positions 0 to 4 use 'B', 'k', '.', '9', 'i'; for example index 7 gives 7 % 5 = 2,
            // so that character is XORed with '.'.
            buffer1[index1] = (char)(buffer1[index1] ^ (index1 % 5 == 4 ? 'i' : (index1 % 5 == 3 ? '9' : (index1 % 5 == 2 ? '.' : (index1 % 5 == 1 ? 'k' : 'B')))));
        }
        // Interning returns the shared canonical instance, so identity comparisons with other
        // interned equal strings succeed.
        decodedConstantC = new String(buffer1).intern();
        // Each later block holds its own copy of the same key, so changing the key means editing
        // every loop alike.
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        char[] buffer2 = chars2;
        for (int index2 = 0; length2 > index2; ++index2) {
            buffer2[index2] = (char)(buffer2[index2] ^ (index2 % 5 == 4 ? 'i' : (index2 % 5 == 3 ? '9' : (index2 % 5 == 2 ? '.' : (index2 % 5 == 1 ? 'k' : 'B')))));
        }
        decodedConstantE = new String(buffer2).intern();
        char[] chars3 = "".toCharArray();
        int length3 = chars3.length;
        char[] buffer3 = chars3;
        for (int index3 = 0; length3 > index3; ++index3) {
            buffer3[index3] = (char)(buffer3[index3] ^ (index3 % 5 == 4 ? 'i' : (index3 % 5 == 3 ? '9' : (index3 % 5 == 2 ? '.' : (index3 % 5 == 1 ? 'k' : 'B')))));
        }
        decodedConstantD = new String(buffer3).intern();
        char[] chars4 = "".toCharArray();
        int length4 = chars4.length;
        char[] buffer4 = chars4;
        for (int index4 = 0; length4 > index4; ++index4) {
            buffer4[index4] = (char)(buffer4[index4] ^ (index4 % 5 == 4 ? 'i' : (index4 % 5 == 3 ? '9' : (index4 % 5 == 2 ? '.' : (index4 % 5 == 1 ? 'k' : 'B')))));
        }
        decodedConstantB = new String(buffer4).intern();
        char[] chars5 = "".toCharArray();
        int length5 = chars5.length;
        char[] buffer5 = chars5;
        for (int index5 = 0; length5 > index5; ++index5) {
            buffer5[index5] = (char)(buffer5[index5] ^ (index5 % 5 == 4 ? 'i' : (index5 % 5 == 3 ? '9' : (index5 % 5 == 2 ? '.' : (index5 % 5 == 1 ? 'k' : 'B')))));
        }
        decodedConstantA = new String(buffer5).intern();
    }
}
