package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ReflectiveObjectAccessor;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A trivial interceptor which stores the first argument of the traced method in a field
 * of the object that the method returns.
 */
public class SynapseContextCloneInterceptor extends AbstractInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.Id.SynapseContextCloneInterceptor.ordinal();
    private static final String name;
    private static final String description;

    private static final Logger log = Logger.getLogger(decode(toChars("")));

    private static final String[] strings;

    static {
        description = decode(toChars(""));
        name = decode(toChars(""));

        strings = new String[]{
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
        };
    }


    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public Object onMethodBeginTracked(Object obj, String className, String methodName, Object[] methodArguments, int tag) {
        return null;  // Do nothing ; only interested in the exit of the traced method
    }

    /**
     * Takes the first method argument and stores it in a field of the object returned
     * by the traced method.
     */
    public void onMethodEndTracked(Object invokedObject, Object result, String className, String methodName, Object[] methodArguments, Throwable exc, Object state, int tag) {
        if (methodArguments != null && methodArguments.length > 0) {
            if (methodArguments[0] != null) {

                Object toPropagate = methodArguments[0];
                String targetField = strings[1];
                ReflectiveObjectAccessor.setReflectedField(result, targetField, toPropagate);
                if (log.isDebugEnabled()) {
                    log.debug(strings[0] + toPropagate.hashCode() + strings[2] + result.hashCode());
                }
            }
        }
    }

    /**
     * Returns the interceptor id of this interceptor.
     *
     * @return the interceptor id of this interceptor
     */
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Returns the name of this interceptor
     *
     * @return the name of this interceptor
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the description of this interceptor
     *
     * @return the description of this interceptor
     */
    public String getDescription() {
        return description;
    }

    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3a;
        }
        return chars;
    }

    // Reverses the XOR masking of the string constants of this class.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
