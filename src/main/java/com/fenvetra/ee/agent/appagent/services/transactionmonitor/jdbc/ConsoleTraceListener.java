/*
 * Writes a fixed label and the reported class name to standard output whenever reportEvent is
 * called, and ignores handleEvent. The label comes from its own five-value XOR key and is decoded
 * once at class load time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;

class ConsoleTraceListener implements CallListener {
    /**
     * Computed once and then shared by all calls. The array passed in is a new copy, so the
     * in-place decode changes nothing else.
     */
    private static final String label = decodeString("".toCharArray());

    public void reportEvent(ClassEvent classEvent, CallKey callKey) {
        System.out.println(label + classEvent.getName() + "");
    }

    public void handleEvent(ClassEvent classEvent, CallInfo callInfo, MethodDescriptor methodEvent, CallKey callKey) {
    }

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decodeString(char[] charArray) {
        int n = charArray.length;
        int n2 = 0;
        while (n > n2) {
            char c = charArray[n2];
            int key;
            // The key repeats every five characters. For example, index 7 gives 7 % 5 = 2, which
            // selects key 27, and index 9 falls to the default key 14.
            switch (n2 % 5) {
                case 0: {
                    key = 86;
                    break;
                }
                case 1: {
                    key = 45;
                    break;
                }
                case 2: {
                    key = 27;
                    break;
                }
                case 3: {
                    key = 16;
                    break;
                }
                default: {
                    key = 14;
                }
            }
            charArray[n2] = (char)((int)c ^ key);
            ++n2;
        }
        // Returns an interned string, so the same text decoded elsewhere resolves to one shared
        // instance.
        return new String(charArray).intern();
    }
}
