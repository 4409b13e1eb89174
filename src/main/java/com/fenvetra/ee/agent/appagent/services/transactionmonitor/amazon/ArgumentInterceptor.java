/*
 * Exit-call interceptor, registered under the SQSSendMessageBatchExitInterceptor id, that fills in
 * the NameResolver template. NameResolver.captureEntry builds the correlation header and calls
 * extractTarget, which returns the first call argument. It then calls dispatch, which passes that
 * argument and the header to CollectionDispatcher.dispatchToEach with this class's logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ArgumentInterceptor extends NameResolver {
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    private static final String description = decode(toChars(""));
    private static final String name = decode(toChars(""));
    /**
     * The id is the enum ordinal, so it follows the declaration order of
     * FastInterceptorClassRegistry.Id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SQSSendMessageBatchExitInterceptor.ordinal();

    @Override
    protected Object extractTarget(Object[] params) {
        // NameResolver returns early on null or empty params, so index 0 exists whenever this is
        // called from captureEntry.
        return params[0];
    }

    @Override
    protected void dispatch(Object item, String name) throws ClassNotFoundException, ReflectionAccessException {
        CollectionDispatcher.dispatchToEach(logger, name, item);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    // First stage of the string decoding: flips a single-character literal.
    private static char[] toChars(String enc) {
        char[] chars = enc.toCharArray();
        if (chars.length == 1) {
            // Only a one-character input is changed here, so such a value is XORed with 116 and
            // again in decode.
            chars[0] = (char)(chars[0] ^ 116);
        }
        return chars;
    }

    // Second stage: XORs every character with a five-value rotating key.
    private static String decode(char[] chars) {
        int i = 0;
        int length = chars.length;
        while (length > i) {
            // The key is chosen by i % 5: positions 0 to 4 use 110, 93, 56, 67 and 116.
            chars[i] = (char)(chars[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 116 : 67) : 56) : 93) : 110));
            i = ++i;
            length = length;
        }
        return new String(chars).intern();
    }
}
