/*
 * A WebServiceExitCall whose only change is a fixed fallback name. It accepts any CallContext,
 * such as an ObjectNameResolver, instead of a WebServiceCallInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class SoapOperationNameInterceptor
        extends WebServiceExitCall {
    /**
     * Decoded once at class load and interned, so every getFallbackName call returns the same
     * instance.
     */
    private static final String name = decode("");

    public SoapOperationNameInterceptor(MethodExecutionEnvironment ex, CallContext callInfo) {
        super(ex, callInfo);
    }

    @Override
    protected String getFallbackName() {
        return name;
    }

    // Reverses the five-key XOR masking of the stored constant
    private static String decode(String encoded) {
        // The XOR key is picked by position modulo 5.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
