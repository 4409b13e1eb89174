/*
 * Resolves a business transaction name for an intercepted method call. It checks whether the
 * invoked object's class-name hash equals one of two stored hashes. If so, it reads a cache key
 * from the first parameter through one reflective call chain and looks up the name in nameCache,
 * or reads the name through a second chain on a miss. It then appends a value read through a third
 * chain, and any ReflectionException2 or missing name yields fallbackName. For every other class,
 * it appends the method name to the name produced by InvokedObjectNameResolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TransactionNameResolver2 extends InvokedObjectNameResolver {
    private static final Logger logger;

    private static final String fallbackName;

    /**
     * Only hashes are kept, so any class whose name has the same String hashCode also takes the
     * reflective path.
     */
    private static int excludedClassHash1;
    private static int excludedClassHash2;

    /**
     * Shared across threads and calls; it starts with room for 128 entries.
     */
    private static Map<String, String> nameCache;

    private static final String[] strings;

    static {
        fallbackName = xorToString(toXorChars(""));
        strings = new String[]{xorToString(toXorChars("")),
                xorToString(toXorChars("")),
                xorToString(toXorChars("")),
                xorToString(toXorChars("")),
                xorToString(toXorChars("")),
                xorToString(toXorChars("")),
                xorToString(toXorChars("")),
                xorToString(toXorChars(""))
        };
        logger = Logger.getLogger(xorToString(toXorChars("")));
        excludedClassHash1 = xorToString(toXorChars("")).hashCode();
        excludedClassHash2 = xorToString(toXorChars("")).
                hashCode();
        nameCache = new ConcurrentHashMap<>(128);
    }

    @Override
    public String resolveName(TransactionContext4 context, Map<String, String> extraParams) {
        StringBuffer out;
        Object param1;
        String cacheKey, cacheValue, transactionName;
        final MethodInvocationContext methodInvocationContext =
                ((MethodInvocationContext) context);
        final MethodExecutionEnvironment env = methodInvocationContext.getExecutionEnvironment();
        // This hash of the runtime class name is what gets compared with the two stored hashes,
        // rather than the names themselves.
        final int invokedClassHash = env.getInvokedObject().getClass().getName().hashCode();
        if (invokedClassHash == excludedClassHash1 || invokedClassHash == excludedClassHash2) {
            // for these classes the name is read reflectively from the first parameter
            final Object[] extraParams2 = env.getParamValues();
            // Expects at least one parameter value; every reflective read below goes through this
            // first argument.
            param1 = extraParams2[0];
            try {
                cacheKey = (String) ReflectionUtil.invokeChain(param1, new String[]{strings[4],
                        strings[3]}
                );
                // cached per key
                cacheValue = null == cacheKey ? null : nameCache.get(cacheKey);
                if (null == cacheValue) {
                    cacheValue = (String) ReflectionUtil.invokeChain(param1, new String[]{strings[4],
                            strings[6]}
                    );
                    // No name from the chain means nothing is cached and the fallback name is
                    // returned; a later call with a found name can still fill the cache.
                    if (null == cacheValue) {
                        return fallbackName;
                    }
                    // Stored only with a non-null key, because ConcurrentHashMap accepts no nulls;
                    // the value is already known to be non-null here.
                    if (null != cacheKey) {
                        nameCache.put(cacheKey, cacheValue);
                    }
                }
                transactionName = cacheValue;
                // Read on every call rather than cached, so it can differ between calls that share
                // a cached name.
                final String queueName = (String) ReflectionUtil.invokeChain(param1, new String[]{strings[1],
                        strings[3]
                });
                final StringBuilder builder = new StringBuilder(transactionName).append("").append(queueName);
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[0] + builder + "");
                }
                return builder.toString();
            } catch (final ReflectionException2 e) {
                // Ignorable reflection errors fall back silently; other errors log the environment
                // and the parameter before falling back.
                if (!e.isIgnorable()) {
                    logger.warn(strings[7] + env + strings[2] + param1, e);
                }
                return fallbackName;
            }
        } else {
            out = new StringBuffer();
            // Delegates the base name to the parent resolver, and the invoked method name is
            // appended after it.
            out.append(super.resolveName(context, extraParams));
            out.append("").append(env.getMethodName());
            transactionName = out.toString();
            if (logger.isDebugEnabled()) {
                logger.debug(strings[5] + transactionName);
            }
            return transactionName;
        }
    }

    private static char[] toXorChars(String aString) {
        char[] chars = aString.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 105);
        }
        return chars;
    }

    private static String xorToString(char[] chars) {
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            chars[i] = (char) (chars[i] ^ (char) (
                    i % 5 == 0 ? 28 :
                            i % 5 == 1 ? 37 :
                                    i % 5 == 2 ? 80 :
                                            i % 5 == 3 ? 43 :
                                                    105
            ));
        }
        return new String(chars).intern();
    }
}
