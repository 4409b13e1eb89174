/*
 * Supplies a fixed fallback name for a web-service exit call and otherwise relies entirely on
 * WebServiceExitCall.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class ServletTransactionKeyProvider extends WebServiceExitCall {
    private static final String strings;

    public ServletTransactionKeyProvider(MethodExecutionEnvironment methodExecutionEnvironment, CallContext callContext) {
        super(methodExecutionEnvironment, callContext);
    }

    @Override
    protected String getFallbackName() {
        // The constant is decoded once at class load and interned, so every call returns the same
        // instance.
        return strings;
    }


    // XOR-decodes an embedded string constant.
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // Keys cycle 88, 45, 5, 89, 70 by index modulo 5.
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 88 : (i % 5 == 1 ? 45 : (i % 5 == 2 ? 5 : (i % 5 == 3 ? 89 : 70)))));
        }
        return new String(chars).intern();
    }

    static {
        strings = decode("");
    }

}
