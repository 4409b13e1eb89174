/*
 * Decides whether a target object, or a value found inside it, is accepted by one of the
 * FieldAccessor entries, which are keyed by class name. tryResolve first checks whether the
 * target's own class has an accessor. If it does not, or when AgentCounters.controlFlag is
 * nonzero, it loads a probe class through the target's class loader and searches the target's
 * fields reflectively. Field lists found by that search are cached per class, and a class is
 * blacklisted after repeated read failures. Every literal is stored scrambled and restored during
 * class initialization, which must finish before the accessor table is built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;


import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.reflect.FieldFilter;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectiveFieldReader;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

class RequestParamReader {
    /**
     * Filled by the static block below, which runs before the accessors array because static
     * initializers execute in textual order; the accessors read strings[4] through strings[9].
     */
    private static final String[] strings = new String[10];

    private static Logger logger;

    private final static String probeClassName = unscramble(toScrambledChars(""));

    static {
        strings[0] = unscramble(toScrambledChars(""));
        strings[1] = unscramble(toScrambledChars(""));
        strings[2] = unscramble(toScrambledChars(""));
        strings[3] = unscramble(toScrambledChars(""));
        strings[4] = unscramble(toScrambledChars(""));
        strings[5] = unscramble(toScrambledChars(""));
        strings[6] = unscramble(toScrambledChars(""));
        strings[7] = unscramble(toScrambledChars(""));
        strings[8] = unscramble(toScrambledChars(""));
        strings[9] = unscramble(toScrambledChars(""));

        // The logger is assigned here so that it exists before the later static block hands it to
        // fieldReader.
        logger = Logger.getLogger(unscramble(toScrambledChars("")));
    }

    private static final String[] classNames = new String[]   {
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")),
            unscramble(toScrambledChars(""))
    };

    // Index-aligned with classNames
    private static final FieldAccessor[] accessors = new FieldAccessor[] {
            new FieldAccessor(new String[][]{{FieldAccessor.AccessType.FIELD.toString(), strings[4]}}),
            new FieldAccessor(new String[][]{{FieldAccessor.AccessType.FIELD.toString(), strings[9]}}),
            new FieldAccessor(new String[]{FieldAccessor.AccessType.METHOD.toString(), strings[7]},
                    new String[]{FieldAccessor.AccessType.FIELD.toString(), strings[8]}),
            new FieldAccessor(new String[]{FieldAccessor.AccessType.FIELD.toString(), strings[6]},
                    new String[]{FieldAccessor.AccessType.FIELD.toString(), strings[5]})
    };

    /**
     * Class-to-field-list cache shared by all readers; emptyFields stored as a value is a sentinel
     * meaning "stop using the cache for this class".
     */
    private static final BoundedMap<Class, List<Field>> fieldCache = new BoundedMap<Class, List<Field>>();
    private static final List<Field> emptyFields = Collections.emptyList();

    /**
     * Must be declared after classNames and accessors, since buildAccessorMap reads both during
     * static initialization.
     */
    private final static Map<String, FieldAccessor> accessorsByClass = buildAccessorMap();

    /**
     * Remembers the probe class per loader, including fallbackClass after a failed load, so a
     * missing class is looked up only once per loader.
     */
    private static final ConcurrentMap<ClassLoader, Class<?>> probeClassByLoader = new ReferenceCache<ClassLoader, Class<?>>();
    private static final Class<?> fallbackClass = RequestParamReader.class;

    /**
     * Used when the target's class has a null loader, i.e. it was loaded by the bootstrap loader.
     */
    private static ClassLoader defaultLoader = new FallbackClassLoader();

    private static final ReflectiveFieldReader fieldReader = new ReflectiveFieldReader();

    private final Object target;
    private final Class<?> targetClass;

    /**
     * Per-instance state: resolved and failed are terminal, and once either is set tryResolve
     * stops doing work.
     */
    private List<Field> cachedFields;
    private Object resolvedValue;
    private boolean resolved;
    private boolean failed;

    private Class<?> probeClass;
    private FieldAccessor accessor;

    private static final int maxFailures = 5;
    /**
     * Per-class failure counters, incremented through incrementAndGet; nothing in this class
     * resets them, so failures accumulate across all readers of a class.
     */
    private final static BoundedMap<Class, com.fenvetra.ee.util.spi.ConfigurationChangeEvent> failureCounts = new BoundedMap<Class, com.fenvetra.ee.util.spi.ConfigurationChangeEvent>();
  
    private final static FieldFilter fieldFilter = new DefaultFieldFilter();

    static {
        fieldReader.setLogger(new Log4jAdapter(logger));
    }
  
    /**
     * Pairs classNames[i] with accessors[i]; if a name repeats, the later accessor replaces the
     * earlier one.
     */
    private static Map buildAccessorMap() {
        final Map map = new HashMap(classNames.length);
        for (int i = 0; i < classNames.length; i++) {
            map.put(classNames[i], accessors[i]);
        }
        return map;
    }

    RequestParamReader(Object target) {
        this.target = target;
        targetClass = target.getClass();
    }

    /**
     * Returns fallbackClass when the probe class cannot be loaded, and tryResolve treats that
     * value as "skip the field search".
     */
    private Class<?> resolveProbeClass() {
        ClassLoader loader = targetClass.getClassLoader();
        if (loader == null) {
            loader = defaultLoader;
        }

        Class<?> probeClass = probeClassByLoader.get(loader);
        if (probeClass == null) {
            try {
                probeClass = loader.loadClass(probeClassName);
            } catch (ClassNotFoundException cnfe) {
                logger.error(cnfe.toString(), cnfe);
                probeClass = fallbackClass;
            }

            probeClassByLoader.put(loader, probeClass);
        }
        return probeClass;
    }

    /**
     * A null resolvedValue leaves both flags unset, so a later call retries. Any Throwable sets
     * failed, and every later call then returns false.
     */
    boolean tryResolve() {
        if (resolved || failed) {
            return resolved;
        }

        try {
            if (resolvedValue == null) {
                accessor = accessorsByClass.get(targetClass.getName());
                if (accessor != null) {
                    resolvedValue = target;
                }
                // When controlFlag is nonzero, the field search runs even if the target matched by
                // class name, and its result (possibly null) replaces the target as the candidate.
                if (accessor == null || AgentCounters.controlFlag != 0) {
                    if (probeClass == null) {
                        probeClass = resolveProbeClass();
                    }

                    if (probeClass != fallbackClass) {
                        resolvedValue = readViaFields();
                    }
                }
            }
            if (resolvedValue != null) {
                resolved = matchesResolved();
            }
        } catch (Throwable t) {
            logger.error(t.toString(), t);
            failed = true;
        }
        return resolved;
    }

    /**
     * Synchronized on this instance only; fieldCache and failureCounts are shared with other
     * instances and are not guarded by this lock.
     */
    private synchronized Object readViaFields() throws IllegalAccessException {
        Object result = null;
        boolean success = false;
        boolean bypassCache = false;
        // An emptyFields sentinel from the cache sets bypassCache, so searchFields below runs
        // without a cache and neither reads nor refills the entry.
        if (cachedFields == null) {
            cachedFields = fieldCache.get(targetClass);
            if (cachedFields == emptyFields) {
                bypassCache = true;
                cachedFields = null;
            }
        }

        if (cachedFields != null) {
            try {
                result = fieldReader.readFields(target, cachedFields);

                success = true;
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format(strings[3], result != null ? result : strings[0], targetClass, cachedFields));
                }
            } catch (IllegalArgumentException iae) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format(strings[1], iae, targetClass, cachedFields), iae);
                }
                cachedFields = null;
                com.fenvetra.ee.util.spi.ConfigurationChangeEvent failureCount = failureCounts.get(targetClass);
                if (failureCount == null) {
                    failureCount = new com.fenvetra.ee.util.spi.ConfigurationChangeEvent();
                    // Another thread may have inserted a counter first; adopting its counter keeps
                    // a single count per class.
                    com.fenvetra.ee.util.spi.ConfigurationChangeEvent raceResult = failureCounts.putIfAbsent(targetClass, failureCount);
                    if (raceResult != null) {
                        failureCount = raceResult;
                    }
                }
                // For example, failures 1 to 4 remove the entry so it can be searched again, and
                // failure 5 stores the sentinel. When controlFlag is nonzero the sentinel is
                // removed at once, but bypassCache stays true for this call.
                if (failureCount.incrementAndGet() >= maxFailures) {
                    fieldCache.put(targetClass, emptyFields);
                    bypassCache = true;
                                    
                    if (AgentCounters.controlFlag != 0) {
                        fieldCache.remove(targetClass);
                    }
                } else {
                    fieldCache.remove(targetClass);
                }
            }
        }

        if (!success) {
            // Runs when no cached fields exist or reading them failed. A cache is passed only when
            // the class is not blacklisted.
            result = fieldReader.searchFields(target, 3, probeClass, fieldFilter, bypassCache ? null : fieldCache);
            if (logger.isTraceEnabled()) {
                logger.trace(String.format(strings[2], result != null ? result : strings[0], targetClass, fieldCache));
            }
        }
        return result;
    }

    /**
     * Uses the accessor found for the target's class if there is one, otherwise the accessor for
     * the candidate's own class. The candidate is accepted only if that accessor's matches returns
     * true.
     */
    private boolean matchesResolved() throws ReflectionException2 {
        boolean matches = false;
        if (accessor == null) {
            accessor = accessorsByClass.get(resolvedValue.getClass().getName());
        }
        if (accessor != null) {
            matches = accessor.matches(resolvedValue);
        }
        return matches;
    }

    static Map getAccessorsByClass() {
        return accessorsByClass;
    }

    /**
     * A one-character input gets an extra XOR on its only character before unscramble applies the
     * positional keys.
     */
    private static char[] toScrambledChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            // short strings get an extra XOR on their first character
            chars[0] ^= 0x76;
        }
        return chars;
    }

    /**
     * XORs each character with one of five keys chosen by its position modulo 5, working in place
     * on the given array. The result is interned so that equal literals share one instance.
     */
    private static String unscramble(char[] chars) {
        int charCount = chars.length;
        for (int i = 0; i < charCount; i++) {
            char key;
            switch (i % 5) {
                case 0:
                    key = (char) 55 ^ 49;
                    break;
                case 1:
                    key = (char) 64 ^ 91;
                    break;
                case 2:
                    key = (char) 33;
                    break;
                case 3:
                    key = (char) 48;
                    break;
                default:
                    key = (char) 118;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        String str = new String(chars);
        return str.intern();
    }
}
