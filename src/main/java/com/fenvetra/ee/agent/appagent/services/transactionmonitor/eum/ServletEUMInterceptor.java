/*
 * Servlet form of the EUM interceptor, whose intercepted arguments are already the request
 * followed by the response. It therefore hands them to the base class unchanged. Its id is the
 * registry enum's ordinal, and its name and description are fixed strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class ServletEUMInterceptor extends AbstractEUMInterceptor {

    private static final String[] strings =
            new String[]{decodeString("".toCharArray()),
                    decodeString("".toCharArray())};

    @Override
    protected Object[] extractArguments(Object[] args) {
        // The base class reads args[0] as the request and args[1] as the response.
        return args;
    }

    /**
     * @return the id of this interceptor
     */
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.Id.ServletEUMContextInitInterceptor.ordinal();
    }

    public String getName() {
        return strings[0];
    }

    public String getDescription() {
        return strings[1];
    }


    /**
     * XORs each character in place with a key chosen by index mod 5: 0→15, 1→98, 2→47, 3→124,
     * 4→66.
     */
    private static String decodeString(char[] chars) {
        final int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 66 : 124 :
                                        47 : 98 : 15));
        }
        return new String(chars).intern();
    }
}
