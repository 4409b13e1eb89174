/*
 * Chooses the object under which a Synapse callback execution is tracked, preferring the third
 * call argument and falling back to the intercepted object. shouldPassParamsToOnMethodBegin
 * returns true, asking for the call arguments at method begin, which getTrackingKey reads. The
 * name, the description, the log messages and the logger category are decoded once in the static
 * initializer, and the interceptor id comes from the SynapseCallbackExecutionInterceptor enum
 * ordinal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SynapseCallbackInterceptor
extends TransactionMonitorInterceptor {
    private static final String NAME;
    private static final String DESCRIPTION;
    private static final int INTERCEPTOR_ID;
    /**
     * Per-instance logger read from strings, which the static block assigns before any instance
     * can exist, so strings[3] is already set here.
     */
    private final Logger log = Logger.getLogger(strings[3]);
    private static final String[] strings;

    /**
     * Positional XOR in place, five keys cycled by index % 5, result interned; each call site
     * passes a fresh array, so no input is decoded twice.
     */
    private static String decodeString(char[] cs) {
        char[] cArray = cs;
        int n = cs.length;
        int n2 = 0;
        while (n > n2) {
            char[] arrc;
            switch (n2 % 5) {
                case 0: {
                    arrc = cArray;
                    int n3 = n2;
                    arrc[n3] = (char)(arrc[n3] ^ 43);
                    break;
                }
                case 1: {
                    arrc = cArray;
                    int n4 = n2;
                    arrc[n4] = (char)(arrc[n4] ^ 7);
                    break;
                }
                case 2: {
                    arrc = cArray;
                    int n5 = n2;
                    arrc[n5] = (char)(arrc[n5] ^ 5);
                    break;
                }
                case 3: {
                    arrc = cArray;
                    int n6 = n2;
                    arrc[n6] = (char)(arrc[n6] ^ 6);
                    break;
                }
                default: {
                    arrc = cArray;
                    int n7 = n2;
                    arrc[n7] = (char)(arrc[n7] ^ 108);
                }
            }
            ++n2;
        }
        String string = new String(cArray);
        return string.intern();
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object getTrackingKey(Object thiz, Object[] params) {
        // Uses index 2 only when there are at least three arguments and that one is non-null; for
        // example, two arguments or a null third argument fall back to thiz.
        if (params != null && params.length > 2 && params[2] != null) {
            // The guard skips building the message, which includes the key's hashCode, when debug
            // logging is off.
            if (this.log.isDebugEnabled()) {
                this.log.debug(strings[2] + params[2].hashCode() + strings[1]);
            }
            return params[2];
        }
        // Unguarded, but the message is a constant, so nothing is concatenated when debug is off.
        this.log.debug(strings[0]);
        return thiz;
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    static {
        // strings is assigned only after all its slots are filled; the instance logger field
        // depends on strings[3] being present.
        String[] stringArray = new String[4];
        NAME = decodeString("".toCharArray());
        DESCRIPTION = decodeString("".toCharArray());
        stringArray[0] = decodeString("".toCharArray());
        stringArray[1] = decodeString("".toCharArray());
        stringArray[2] = decodeString("".toCharArray());
        stringArray[3] = decodeString("".toCharArray());
        strings = stringArray;
        INTERCEPTOR_ID = Id.SynapseCallbackExecutionInterceptor.ordinal();
    }
}
