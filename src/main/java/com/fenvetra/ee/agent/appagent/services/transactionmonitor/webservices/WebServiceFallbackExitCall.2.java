package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class WebServiceFallbackExitCall extends WebServiceExitCall {
    private static final String fallbackName;

    // Decodes the obfuscated name constant with a repeating five-value XOR key.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] buffer = chars;
        for (int i = 0; length > i; i++) {
            char[] target = buffer;
            int index = i;
            char current = target[index];
            int key;
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 51;
                    break;
            }
            target[index] = (char) (current ^ key);
        }
        String decoded = new String(buffer).intern();
        int decodedLength = length;
        fallbackName = decoded;
    }

    public WebServiceFallbackExitCall(MethodExecutionEnvironment env, CallContext context) {
        super(env, context);
    }

    @Override
    protected String getFallbackName() {
        return fallbackName;
    }
}
