/*
 * Converts a value read from an MBean into a Long for a metric. extractLong either converts the
 * target object directly, when the attribute definition has no getter chain, or first walks the
 * chain with ReflectionUtil and converts the result. toLong maps numeric wrappers, Boolean and
 * numeric strings to a Long, and returns null for anything else.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MetricValueExtractor
{

    private static Logger log;
    private static final String[] lookupStrings = {decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray(""))};

    static
    {
        log = Logger.getLogger(decodeString(toCharArray("")));
    }

    /**
     * A reflection failure is logged and then returns null, the same result as a chain that yields
     * null, so callers cannot tell the two apart.
     */
    public static Long extractLong(Object targetObject, JMXAttributeDefinition attrDef)
    {
        String getterChain = attrDef.getGetterChain();
        if (StringUtils.isEmpty(getterChain))
        {
            return toLong(targetObject);
        }
        else
        {
            Object result = null;
            try
            {
                result = ReflectionUtil.invokeGetterChain(targetObject, getterChain);
            }
            catch (ReflectionException2 e)
            {
                log.error(lookupStrings[0] + getterChain, e);
            }
            if (result == null)
            {
                return null;
            }
            return toLong(result);
        }
    }

    protected static Long toLong(Object val)
    {
        // The guard avoids building the message string when debug logging is off.
        if (log.isDebugEnabled())
        {
            log.debug(lookupStrings[1] + val + lookupStrings[2]);
        }

        // A null input or any type not listed, such as Byte, BigDecimal or AtomicLong, falls
        // through and returns null.
        Long longValue = null;
        if (val instanceof Long)
        {
            longValue = ((Long) val);
        }
        else if (val instanceof Integer)
        {
            longValue = ((Integer) val).longValue();
        }
        else if (val instanceof Short)
        {
            longValue = ((Short) val).longValue();
        }
        else if (val instanceof Double)
        {
            // Double and Float are truncated toward zero, so 3.9 gives 3 and -3.9 gives -3. NaN
            // gives 0, and values beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
            longValue = ((Double) val).longValue();
        }
        else if (val instanceof Float)
        {
            longValue = ((Float) val).longValue();
        }
        else if (val instanceof Boolean)
        {
            // Booleans become 1 for true and 0 for false.
            longValue = ((Boolean) val) ? 1L : 0L;
        }
        else if (val instanceof String)
        {
            try
            {
                // Integer text parses directly, so "42" gives 42. Decimal text such as "4.7" fails
                // here and is retried below.
                longValue = Long.parseLong((String) val);
            }
            catch (NumberFormatException e)
            {
                try
                {
                    // The retry truncates parsed decimals, so "4.7" gives 4 and "1e3" gives 1000.
                    // Text that neither parse accepts, such as "abc", leaves the result null.
                    longValue = Double.valueOf(Double.parseDouble((String) val)).longValue();
                }
                catch (NumberFormatException e1)
                {
                    //un-parseable
                }
            }
        }
        return longValue;
    }

    /**
     * Only a one-character string is changed, by flipping bits against the '.' character; longer
     * strings are returned as they are.
     */
    private static char[] toCharArray(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] = (char) (cs[0] ^ '.');
        }
        return cs;
    }

    /**
     * Each character is XORed, in place, with a key chosen by its index modulo 5, and the
     * resulting string is interned.
     */
    private static String decodeString(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 58;
                break;
            case 1:
                key = 26;
                break;
            case 2:
                key = 75;
                break;
            case 3:
                key = 10;
                break;
            default:
                key = 46;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
