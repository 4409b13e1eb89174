/*
 * Prints the intercepted class and method name to standard output when a method begins and again
 * when it ends, each with its own stored prefix. The display name and description come from stored
 * strings decoded when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class MethodTraceInterceptor extends AMethodInterceptor {
    /**
     * Not final, because the static block assigns it after the strings array is built.
     */
    private static String name;
    private static final String[] strings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    static {
        MethodTraceInterceptor.name = decode(toChars(""));
    }

    public void onMethodBegin(MethodExecutionEnvironment methodExeEnv) {
        // Writes to System.out on every call rather than through a logger.
        System.out.println(strings[2] + methodExeEnv.getClassAndMethodName());
    }


    public void onMethodEnd(MethodExecutionEnvironment methodExeEnv) {
        System.out.println(strings[0] + methodExeEnv.getClassAndMethodName());
    }

    public String getName() {
        return MethodTraceInterceptor.name;
    }

    public String getDescription() {
        // The description is one of the stored prefixes' array entries, not a separate field.
        return strings[1];
    }

    // strings are stored XOR-encoded
    private static char[] toChars(String s) {
        // A new array is returned, so decode does not change the literal.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2d;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // The same five-step key cycle applies, with keys distinct from those of the other
        // interceptor.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
