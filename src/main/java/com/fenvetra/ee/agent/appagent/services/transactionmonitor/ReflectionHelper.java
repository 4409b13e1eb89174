/*
 * Reads and writes a value on an arbitrary object as an AccessorSpec describes. A non-empty method
 * name is tried first, and a field name is used only when no method name is set. invokeForString
 * calls a one-argument method and turns its result into a String. isAsyncThread classifies the
 * current thread by name prefix and caches the answer per thread. The static initializer fills the
 * public label and all log text, passing literals through toXorChars and decodeString, before any
 * method runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomActivityHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectionHelper
{

    private static final Logger log;
    public static final String label;
    /**
     * Caches isAsyncThread's answer per thread, so the name check runs at most once per thread. A
     * thread renamed afterwards keeps its first answer.
     */
    private static final ThreadLocal<Boolean> asyncThreadFlag;
    private static final String[] lookupStrings;
    
    /**
     * With no key type, the setter is called as method(valueType) with the value converted by
     * wrapStringArg. With a key type, it is called as method(keyType, valueType), passing the
     * label parameter (not the static field) first. If neither a method name nor a field name is
     * set, nothing happens. Reflection exceptions propagate to the caller.
     */
    public static void applyValue(Object container, AccessorSpec arg, String label, String value) throws Exception
    {
        if(log.isDebugEnabled())
            log.debug(lookupStrings[1] + arg.getKeyType());
        if(StringUtils.isNotEmpty(arg.getMethodName()))
        {
            Class clazz = arg.getKeyType();
            if(clazz == null)
            {
                Class type = arg.getValueType();
                Object replacement = CustomActivityHelper.wrapStringArg(type, value);
                ReflectionUtil.invokeMethod(container, arg.getMethodName(), new Class[] {
                    type
                }, new Object[] {
                    replacement
                });
                // Unlike the two-argument path below, this path returns without writing a success
                // log.
                return;
            }
            Class type = arg.getValueType();
            Object replacement = CustomActivityHelper.wrapStringArg(type, value);
            ReflectionUtil.invokeMethod(container, arg.getMethodName(), new Class[] {
                clazz, type
            }, new Object[] {
                label, replacement
            });
            if(log.isDebugEnabled())
                log.debug(lookupStrings[2] + arg.getMethodName());
            return;
        }
        if(StringUtils.isNotEmpty(arg.getFieldName()))
        {
            // The raw string is stored without the wrapStringArg conversion used on the method
            // paths.
            ReflectionUtil.setFieldValue(container, arg.getFieldName(), value, true);
            if(log.isDebugEnabled())
                log.debug(lookupStrings[0] + arg.getFieldName());
        }
        return;
    }

    /**
     * Mirrors applyValue. With no key type, a no-arg getter is called. Otherwise a one-argument
     * call is made with the spec's key value, or with lookupStrings[6] when that is empty.
     * Non-null results become toString(), and null stays null.
     */
    public static String readValue(Object container, AccessorSpec arg)
        throws Exception
    {
        if(StringUtils.isNotEmpty(arg.getMethodName()))
            try
            {
                Class clazz = arg.getKeyType();
                if(clazz == null)
                {
                    Object result1 = ReflectionUtil.invokeNoArgMethod(container, arg.getMethodName());
                    if(log.isDebugEnabled())
                        log.debug(lookupStrings[7] + arg.getMethodName() + lookupStrings[11] + result1);
                    return result1 != null ? result1.toString() : null;
                }
                // This default argument is used whenever the spec carries no key value.
                String parameter = lookupStrings[6];
                if(StringUtils.isNotEmpty(arg.getKeyValue()))
                    parameter = arg.getKeyValue();
                Object result = ReflectionUtil.invokeMethod(container, arg.getMethodName(), new Class[] {
                    clazz
                }, new Object[] {
                    parameter
                });
                if(log.isDebugEnabled())
                    log.debug(lookupStrings[10] + arg.getMethodName() + lookupStrings[12] + clazz + lookupStrings[8] + parameter + lookupStrings[11] + result);
                return result != null ? result.toString() : null;
            }
            catch(Exception ex)
            {
                // The exception is logged, not rethrown. Control then leaves the if and reaches
                // the final return null.
                log.error(lookupStrings[13] + ex);
                log.debug(ex);
            }
        else
        if(StringUtils.isNotEmpty(arg.getFieldName()))
        {
            String result = null;
            try
            {
                // A field holding a non-String value throws ClassCastException here. The catch
                // below logs it and returns null.
                result = (String)ReflectionUtil.getFieldValue(container, arg.getFieldName(), true);
                if(log.isDebugEnabled())
                    log.debug(lookupStrings[5] + arg.getFieldName() + lookupStrings[11] + result);
            }
            catch(Exception ex)
            {
                log.error(lookupStrings[9] + arg.getFieldName(), ex);
                return null;
            }
            return result;
        }
        return null;
    }

    /**
     * Nothing is caught, so lookup or invocation failures reach the caller. paramType must be a
     * type that the String paramValue can be passed as.
     */
    public static String invokeForString(Object invokee, Class paramType, String methodName, String paramValue)
        throws Exception
    {
        Object result = ReflectionUtil.invokeMethod(invokee, methodName, new Class[] {
            paramType
        }, new Object[] {
            paramValue
        });
        return result != null ? result.toString() : null;
    }

    public static boolean isAsyncThread()
    {
        Boolean result = asyncThreadFlag.get();
        if(result == null)
        {
            // A thread counts as async when its name starts with either lookupStrings[3] or
            // lookupStrings[4].
            result = new Boolean(Thread.currentThread().getName().startsWith(lookupStrings[3]) || Thread.currentThread().getName().startsWith(lookupStrings[4]));
            asyncThreadFlag.set(result);
        }
        return result.booleanValue();
    }

    private static char[] toXorChars(String encrypted)
    {
        char chars[] = encrypted.toCharArray();
        if(chars.length == 1)
            chars[0] ^= 122;
        return chars;
    }

    /**
     * Same position-keyed XOR as the other helper, but with keys 94, 34, 12, 48 and 122. For
     * example, index 8 gives 8 % 5 = 3, so it uses 48.
     */
    private static String decodeString(char chars[])
    {
        for(int i = 0; i < chars.length; i++)
        {
            char c = chars[i];
            switch(i % 5)
            {
            case 0: // '\0'
                c ^= 94;
                break;

            case 1: // '\001'
                c ^= 34;
                break;

            case 2: // '\002'
                c ^= 12;
                break;

            case 3: // '\003'
                c ^= 48;
                break;

            default:
                c ^= 122;
                break;
            }
            chars[i] = c;
        }

        return (new String(chars)).intern();
    }

    /**
     * Assigns label and all fourteen lookupStrings before log and asyncThreadFlag. The methods
     * index the array from 0 to 13, so entry positions must stay fixed.
     */
    static 
    {
        label = decodeString(toXorChars(""));
        lookupStrings = (new String[] {
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) //$NON-NLS-1$
        });
        log = Logger.getLogger(decodeString(toXorChars(""))); //$NON-NLS-1$
        asyncThreadFlag = new ThreadLocal();
    }
}
