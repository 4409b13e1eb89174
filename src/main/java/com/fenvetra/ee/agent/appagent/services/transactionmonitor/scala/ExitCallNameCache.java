/*
 * Caches exit call names and tracks, per thread, which of two API classes can be loaded. The name
 * cache is shared by all threads and compares keys by identity. cacheExitCallName fills it from
 * computeExitCallName, which walks from the context to its transaction, then to the current exit
 * call and its class name, and only then builds a correlation header. removeCachedName moves an
 * entry out of the shared cache into a per-thread map, where takeRemovedName reads it later on the
 * same thread. stashName and takeStashedName use the same per-thread map under a second key.
 * detectApiVersion probes the classes once per thread and keeps the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Shared and per-thread caches of exit call names.
 */
public class ExitCallNameCache {
    /**
     * Values held by the per-thread apiState. STATE_UNKNOWN is the only value that makes
     * detectApiVersion probe again; any other value is returned as it stands.
     */
    static final int STATE_UNKNOWN = 0;

    static final int STATE_NEW_API = 1;

    static final int STATE_LEGACY_API = 2;

    /**
     * Set when neither class loads or a lookup throws. It is kept like the other results, so a
     * thread that failed does not retry.
     */
    static final int STATE_FAILED = 100;

    /**
     * Class names that detectApiVersion probes in order; the first one that loads decides the
     * state.
     */
    private static final String NEW_API_CLASS_NAME = xorToString(toXorChars(""));
    private static final String LEGACY_API_CLASS_NAME = xorToString(toXorChars(""));

    /**
     * Log messages picked by index in detectApiVersion and computeExitCallName. Reordering the
     * entries changes which message each call site logs.
     */
    private static final String[] strings = {
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars(""))
    };

    static final Set<String> exitCallKeys = new HashSet<String>();
    static {
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
        exitCallKeys.add(xorToString(toXorChars("")));
    }
    static final Set<String> exitCallKeysSecondary = new HashSet<String>();
    static {
        exitCallKeysSecondary.add(xorToString(toXorChars("")));
        exitCallKeysSecondary.add(xorToString(toXorChars("")));
    }

    /**
     * Shared by all threads. IDENTITY_COMPARISONS makes a lookup match only the very same key
     * reference, so two equal but distinct key objects get separate entries. The capacity is 2000
     * and the key and value strengths come from the builder options.
     */
    private static com.fenvetra.ee.util.collections.ReferenceCache<Object, String> nameCache =
            new com.fenvetra.ee.agent.util.CacheBuilder()
                    .options(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS))
                    .capacity(2000)
                    .keyStrength(xorToString(toXorChars("")))
                    .valueStrength(xorToString(toXorChars("")))
                    .build();

    /**
     * Per-thread result of detectApiVersion.
     */
    private static final ThreadLocal<Integer> apiState = new DepthCounter();

    // key under which removeCachedName keeps the removed name
    static final Object removedNameKey = new Object() ;

    // key under which stashName keeps the stashed name
    static final Object stashedNameKey = new Object() ;
    /**
     * Per-thread map holding both the removedNameKey and stashedNameKey entries. A removed name
     * and a stashed name sit side by side without overwriting each other, and other threads never
     * see them.
     */
    private static final ThreadLocal<Map<Object,String>> stashedNames = new NameCache() ;

    private static Logger log = Logger.getLogger(xorToString(toXorChars("")));

    /**
     * Detects which of the two API classes can be loaded and keeps the result for the current thread.
     *
     * @param detectionClassLoader loader used to look up the classes
     * @return STATE_NEW_API, STATE_LEGACY_API or STATE_FAILED
     */
    static int detectApiVersion(ClassLoader detectionClassLoader) {
        // The Integer is unboxed here. A value stored earlier on this thread other than
        // STATE_UNKNOWN skips the class lookups entirely.
        int result = apiState.get();
        if (result != STATE_UNKNOWN) {
            return result;
        }
        try {
            // With initialize set to true, Class.forName also runs the class's static initializers
            // through detectionClassLoader. If this succeeds, the new API is chosen.
            Class.forName(NEW_API_CLASS_NAME, true, detectionClassLoader);
            result = STATE_NEW_API;
            apiState.set(result);
            log.debug(strings[12]);
            return result;
        }
        catch (ClassNotFoundException e1) {
            // Only a ClassNotFoundException for the new class leads to the legacy probe. Any other
            // exception goes to the outer handler and marks the thread failed without trying the
            // legacy class.
            try {
                Class.forName(LEGACY_API_CLASS_NAME, true, detectionClassLoader);
                result = STATE_LEGACY_API;
                apiState.set(result);
                log.debug(strings[10]);
                return result;
            }
            catch (ClassNotFoundException e) {
                result = STATE_FAILED;
                apiState.set(result);
                log.debug(strings[11]);
                return result;

            } catch (Exception e) {
                result = STATE_FAILED;
                apiState.set(result);
                log.error(strings[9] + e);
                log.debug(e);
                return result;
            }
        } catch (Exception e) {
            result = STATE_FAILED;
            apiState.set(result);
            log.error(strings[9] + e);
            log.debug(e);
            return result;
        }
    }

    /**
     * Computes the exit call name for the context and caches it under the key.
     */
    static void cacheExitCallName(Object key, TransactionContext4 ctx) {
        // Null means one of the checks in computeExitCallName stopped early. Nothing is written
        // then, so any existing value under key is kept.
        String nameVal = computeExitCallName(ctx);
        if (nameVal != null) {
            nameCache.put(key, nameVal);
        }
    }

    static void cacheName(Object key, String nameVal) {
        // Same null rule as cacheExitCallName: put is skipped, so a null never replaces an
        // existing entry.
        if (nameVal != null) {
            nameCache.put(key, nameVal);
        }
    }

    static void removeCachedName(Object key) {
        // Moves the entry from the shared cache into this thread's map, overwriting a removed name
        // not yet taken. A later takeRemovedName on the same thread reads it.
        stashedNames.get().put(removedNameKey, nameCache.remove(key));
    }

    /**
     * Get the cached name (if one).
     */
    static String getCachedName(Object key) {
        return nameCache.get(key);
    }

    /**
     * Take the name previously removed from the name cache.
     */
    static String takeRemovedName() {
        // Uses remove rather than get, so each removed name is handed out once. A second call
        // without a new removeCachedName finds no entry under the key.
        return stashedNames.get().remove(removedNameKey);
    }

    /**
     * Stash a name for the current thread.
     */
    static void stashName(String nameVal) {
        // Overwrites any earlier stash on this thread that was not yet taken.
        stashedNames.get().put(stashedNameKey, nameVal);
    }

    /**
     * Take the name previously stashed via stashName.
     */
    static String takeStashedName() {
        return stashedNames.get().remove(stashedNameKey);
    }

    /**
     * Computes the exit call name from the context's transaction and current exit call.
     */
    static String computeExitCallName(TransactionContext4 continuingContext) {
        String result = null;

        // The flag is read once, so every early-exit check below sees the same value. With debug
        // logging off, each failed check returns null before logging anything.
        int countFlag = AgentCounters.nullCheckFlag;
        boolean isDebug = log.isDebugEnabled();


        if (continuingContext == null) {
            if (!isDebug) return result;
            log.debug(strings[2]);
            if (countFlag == 0) return result;
        }

        TransactionContext continuingTx = continuingContext.getTransactionContext();

        if (continuingTx == null) {
            if (!isDebug) return result;
            log.debug(strings[6]);
            if (countFlag == 0) return result;
        }

        // A disabled transaction yields no name, the same as a missing one.
        if (!continuingTx.isEnabled()) {
            if (!isDebug) return result;
            log.debug(strings[5] + continuingTx.isEnabled() + strings[8] +
                    continuingTx.getName());

            if (countFlag == 0) return result;
        }


        ExitCall currentExitCall = continuingContext.getCurrentExitCall();

        if (currentExitCall == null) {
            if (!isDebug) return result;
            log.debug(strings[4] +
                    continuingContext);

            if (countFlag == 0) return result;
        }

        String currentClassName = currentExitCall.getClassName();

        if (currentClassName == null) {
            if (!isDebug) return result;
            log.debug(strings[7] + continuingContext
                    + strings[0] + currentExitCall);

            if (countFlag == 0) return result;
        }

        if (isDebug) {
            log.debug(strings[3] + currentExitCall + strings[1] + currentClassName);
        }

        // Once the context, its transaction, the exit call and the class name are all present, the
        // name is the correlation header built from the context and the exit call. The class name
        // is used only in the debug message above.
        result = com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper.buildCorrelationHeader(continuingContext, currentExitCall);

        return result;
    }

    /**
     * Turns the string into chars, flipping the only char of a one-char string.
     */
    private static char[] toXorChars(String s) {
        // toCharArray gives a fresh array, so xorToString can change it in place. A one-char input
        // gets an extra XOR with '=' before the keyed pass.
        char[] data = s.toCharArray();
        if (data.length == 1) {
            data[0] ^= '=';
        }
        return data;
    }

    private static String xorToString(char[] data) {
        // The key depends on the position modulo 5. For example, index 7 takes case 2, key 11, and
        // index 10 wraps back to key 59, so strings longer than five chars reuse the cycle.
        for (int i = 0, j = data.length; i < j; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 61;
                    break;
            }
            data[i] ^= key;
        }
        // Interned, so every call that yields the same text returns the same String object.
        return new String(data).intern();
    }
}
