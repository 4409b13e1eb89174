/*
 * A WebServiceExitCall subclass whose only behavior of its own is returning a fallback name
 * decoded once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class CorrelatedExitCall extends
        WebServiceExitCall {
    /**
     * Assigned once in the static block below, so every instance returns the same interned string.
     */
    private static final String name;

    public CorrelatedExitCall(final MethodExecutionEnvironment ee, final CallContext context) {
        super(ee, context);
    }

    /**
     * Leaves construction to the superclass's no-argument constructor, so no environment or call
     * context is passed up.
     */
    public CorrelatedExitCall() {
    }

    @Override
    protected String getFallbackName() {
        return name;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(final String str) {
        final char[] buf = str.toCharArray();
        for (int i = 0, len = buf.length; i < len; ++i) {
            final int key;
            // The key cycles through five values by position, so index 7 uses the case 2 key
            // because 7 % 5 = 2.
            switch (i % 5) {
                case 0: {
                    key = 23;
                    break;
                }
                case 1: {
                    key = 65;
                    break;
                }
                case 2: {
                    key = 42;
                    break;
                }
                case 3: {
                    key = 38;
                    break;
                }
                default: {
                    key = 1;
                    break;
                }
            }
            buf[i] ^= (char) key;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(buf).intern();
    }

    static {
        name = decode("");
    }
}
