/*
 * Walks chains of fields on a module object by reflection to write or read a correlation value.
 * applyValues reads stateField, then containerField, then targetField (falling back to a second
 * field name when that is null), calls factoryMethod on the target with three fixed strings,
 * passes the header name and value to setValueMethod on the result, and then calls commitMethod
 * with false. resolveValue first checks a separate field on the module and returns null when it is
 * absent. Otherwise it walks stateField and containerField, calls lookupMethod with the same three
 * strings, and passes the result to proxyMethod on the checked object to get an Iterator. Each
 * element is then asked for the header value, and the first non-null answer is returned. Neither
 * method catches anything, so every reflective or class-loading failure reaches the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;

/**
 * Holds no instance state; all members are static and the constants are fixed by the static
 * initializer.
 */
public class ReflectiveHelper {
    private static final Logger logger;
    public static final String stateField;
    public static final String containerField;
    public static final String targetField;
    public static final String lookupMethod;
    public static final String factoryMethod;
    public static final String setValueMethod;
    public static final String proxyMethod;
    public static final String resolveMethod;
    public static final String commitMethod;
    public static final String proxyInterfaceName;
    public static final String thirdArg;
    public static final String secondArg;
    public static final String firstArg;
    /**
     * Three String parameter types that match the three entries of factoryArgs; both the
     * factoryMethod call and the lookupMethod call use this array.
     */
    public static final Class[] factoryParameterTypes;
    public static final Object[] factoryArgs;
    /**
     * Passed as the single boolean argument to commitMethod, always false.
     */
    public static final Object[] commitArgs;
    /**
     * Mostly debug message prefixes, but entries 7, 9 and 14 are used as field names in reflective
     * reads, not as log text.
     */
    private static final String[] strings;
    
    static {
        strings = new String[] { decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")) };
        stateField = decodeString(prepareChars(""));
        containerField = decodeString(prepareChars(""));
        targetField = decodeString(prepareChars(""));
        lookupMethod = decodeString(prepareChars(""));
        factoryMethod = decodeString(prepareChars(""));
        setValueMethod = decodeString(prepareChars(""));
        proxyMethod = decodeString(prepareChars(""));
        resolveMethod = decodeString(prepareChars(""));
        commitMethod = decodeString(prepareChars(""));
        proxyInterfaceName = decodeString(prepareChars(""));
        logger = Logger.getLogger(decodeString(prepareChars("")));
        firstArg = decodeString(prepareChars(""));
        secondArg = decodeString(prepareChars(""));
        thirdArg = decodeString(prepareChars(""));
        factoryParameterTypes = new Class[] { String.class, String.class, String.class };
        // Built only after firstArg, secondArg and thirdArg are assigned above; moving it earlier
        // would fill the array with nulls.
        factoryArgs = new Object[] { firstArg, secondArg, thirdArg };
        commitArgs = new Object[] { Boolean.FALSE };
    }
    
    /**
     * Any exception from a reflective step propagates. Because the value is set before the commit
     * call, a failure in commitMethod can leave the value set but not committed.
     */
    public static void applyValues(final Object wModule, final String correlationHeader, final String correlationValue) throws Exception {
        final int i = AgentFlags.loopFlag;
        final boolean isDebugEnabled = ReflectiveHelper.logger.isDebugEnabled();
        final Object state = ReflectionUtil.getValue(wModule, ReflectiveHelper.stateField);
        if (isDebugEnabled) {
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[16] + state);
        }
        final Object container = ReflectionUtil.getValue(state, ReflectiveHelper.containerField);
        if (isDebugEnabled) {
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[11] + container);
        }
        Object target = ReflectionUtil.getValue(container, ReflectiveHelper.targetField);
        if (isDebugEnabled) {
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[10] + target);
        }
        // A null targetField value triggers a second read of the same container under the field
        // name held in strings[14].
        if (target == null) {
            target = ReflectionUtil.getValue(container, ReflectiveHelper.strings[14]);
            if (isDebugEnabled) {
                ReflectiveHelper.logger.debug(ReflectiveHelper.strings[15] + target);
            }
        }
        // The factory object is obtained fresh on each call from the three fixed string arguments;
        // it is not cached between calls.
        final Object factory = ReflectionUtil.invoke(target, ReflectiveHelper.factoryMethod, ReflectiveHelper.factoryParameterTypes, ReflectiveHelper.factoryArgs);
        if (isDebugEnabled) {
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[13] + factory);
        }
        // Sets the header/value pair and only then commits, so the commit covers the value just
        // written.
        ReflectionUtil.invoke(factory, ReflectiveHelper.setValueMethod, ReflectionFlags.twoStringParams, new Object[] { correlationHeader, correlationValue });
        ReflectionUtil.invoke(factory, ReflectiveHelper.commitMethod, ReflectionFlags.booleanParam, ReflectiveHelper.commitArgs);
        if (isDebugEnabled) {
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[18]);
        }
        ReflectionUtil.getValue(wModule, ReflectiveHelper.strings[9]);
        if (isDebugEnabled) {
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[12] + target);
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[17] + wModule);
        }
        if (i != 0) {
            ++AgentFlags.counter;
        }
    }
    
    /**
     * Returns the first non-null value the iterator's elements give for correlationHeader, or null
     * when the strings[7] field is null or no element answers.
     */
    public static String resolveValue(final Object wModule, final String correlationHeader) throws Exception {
        final int i = AgentFlags.loopFlag;
        final boolean isDebugEnabled = ReflectiveHelper.logger.isDebugEnabled();
        final Object state = ReflectionUtil.getValue(wModule, ReflectiveHelper.strings[7]);
        if (isDebugEnabled) {
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[6] + state);
        }
        // A missing strings[7] field short-circuits before any other lookup or class loading takes
        // place.
        if (state == null) {
            return null;
        }
        // Here stateField is read off the module itself and containerField off that result, one
        // level shorter than the walk in applyValues.
        final Object container = ReflectionUtil.getValue(wModule, ReflectiveHelper.stateField);
        if (isDebugEnabled) {
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[2] + container);
        }
        final Object target = ReflectionUtil.getValue(container, ReflectiveHelper.containerField);
        if (isDebugEnabled) {
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[5] + target);
        }
        final Object factory = ReflectionUtil.invoke(target, ReflectiveHelper.lookupMethod, ReflectiveHelper.factoryParameterTypes, ReflectiveHelper.factoryArgs);
        if (isDebugEnabled) {
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[4] + factory);
        }
        // Loaded through the system class loader, so the interface must be visible there;
        // ClassNotFoundException propagates to the caller.
        final Class iemc = ClassLoader.getSystemClassLoader().loadClass(ReflectiveHelper.proxyInterfaceName);
        if (isDebugEnabled) {
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[3] + iemc);
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[1] + state);
        }
        // The loaded interface is given as the parameter type so that the reflective lookup
        // matches the method declared with that interface parameter, not a concrete class.
        final Iterator iterator = (Iterator) ReflectionUtil.invoke(state, ReflectiveHelper.proxyMethod, new Class[] { iemc }, new Object[] { factory });
        if (isDebugEnabled) {
            ReflectiveHelper.logger.debug(ReflectiveHelper.strings[8] + iterator);
        }
        // Elements are queried in iterator order and the loop stops at the first non-null value.
        while (iterator.hasNext()) {
            final String value = (String)ReflectionUtil.invoke(iterator.next(), ReflectiveHelper.resolveMethod, ReflectionFlags.stringParam, new Object[] { correlationHeader });
            if (ReflectiveHelper.logger.isDebugEnabled()) {
                ReflectiveHelper.logger.debug(ReflectiveHelper.strings[0] + value);
            }
            if (value != null) {
                return value;
            }
            // When loopFlag is nonzero, only the first element is queried before the method
            // returns null.
            if (i != 0) {
                break;
            }
        }
        return null;
    }
    
    /**
     * Copies the string into a char array and pre-XORs only a one-character input with a fixed
     * key.
     */
    private static char[] prepareChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            final int n = 0;
            chars[n] ^= 'K';
        }
        return chars;
    }
    /**
     * XORs each character in place with a key chosen by index modulo 5, so index 0 and index 5
     * share a key; the result is interned.
     */
    private static String decodeString(final char[] array) {
        for (int i = 0, nArray = array.length; i < nArray; ++i) {
            final char[] buffer = array;
            final int n = i;
            final char c = array[i];
            int n2 = 0;
            switch (i % 5) {
                case 0: {
                    n2 = 'j';
                    break;
                }
                case 1: {
                    n2 = '@';
                    break;
                }
                case 2: {
                    n2 = '}';
                    break;
                }
                case 3: {
                    n2 = '>';
                    break;
                }
                default: {
                    n2 = 'K';
                    break;
                }
            }
            buffer[n] = (char)(c ^ n2);
        }
        return new String(array).intern();
    }
}
