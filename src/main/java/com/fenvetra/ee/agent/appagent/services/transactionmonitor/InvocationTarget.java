/*
 * Holds one reusable record of a method invocation: the declaring class name, the method name and
 * the invoked object, set by init and cleared by reset so that one instance can serve request
 * after request. The class name it reports is not taken from those fields. It is found lazily by
 * reading a field of the invoked object, then a field of that value, and taking the runtime class
 * of the result. The class is cached in targetClass, and the resolving flag stops any repeat
 * lookup once an attempt has started.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InvocationTarget extends AbstractTransactionData implements TransactionNamer
{
    private String declaringClassName;
    private String methodName;
    private Object invokedObject;
    private Class<?> targetClass;
    /**
     * Set before the reflective lookup and cleared only when a class is found. A lookup that finds
     * a null value or throws therefore leaves it true, and no later getter retries until init or
     * reset clears it.
     */
    private boolean resolving;

    private static final String[] messages = {
            decodeString(toCharArray(""))
            , decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray(""))
    };

    /*
    loggers
     */
    private static Logger log = Logger.getLogger(decodeString(toCharArray("")));

    /**
     * reset
     */
    @Override
    public void reset ()
    {
        declaringClassName = null;
        methodName = null;
        targetClass = null;
        invokedObject = null;
        resolving = false;
        super.reset();
    }

    /**
     * Returns this so that a pooled instance can be filled and used in one expression. It clears
     * the cached class and the flag, so the next getter resolves again against the new invoked
     * object instead of reporting the previous one's class.
     */
    public InvocationTarget init (String declaringClassName, String methodName, Object invokedObject)
    {
        this.declaringClassName = declaringClassName;
        this.methodName = methodName;
        this.invokedObject = invokedObject;
        targetClass = null;
        resolving = false;
        return this;
    }

    public String getDeclaringClassName ()
    {
        return declaringClassName;
    }

    public String getMethodName ()
    {
        return methodName;
    }

    /** The name the action reported of itself. */
    public String getActionName ()
    {
        // Reports the declaring class name exactly as passed to init. No reflective lookup is
        // involved, unlike getActionClassName.
        return getDeclaringClassName();
    }

    /** The class of the action that the invocation runs. */
    public String getActionClassName ()
    {
        return getClassName();
    }

    /** The target is the thread's own, reset for its next request: it is not handed on. */
    public boolean isReleasable ()
    {
        return false;
    }

    /**
     * Calling this may run the reflective lookup. It gives null while no class has been found,
     * including after a failed attempt.
     */
    public String getClassName ()
    {
        resolveTargetClass();
        return targetClass != null ? targetClass.getName() : null;
    }

    public String getSimpleClassName ()
    {
        resolveTargetClass();
        return targetClass != null ? targetClass.getSimpleName() : null;
    }

    /**
     * Does work only on the first call after init or reset. Later calls return the cached class,
     * or null if an earlier attempt failed. Both field reads go through ReflectionUtil, and a
     * ReflectionException2 from either is logged rather than thrown.
     */
    private Class<?> resolveTargetClass ()
    {
        boolean toggle = AgentFlags.resolveSwitch;
        if (targetClass == null && !resolving)
        {
            try
            {
                resolving = true;
                Object intermediate = ReflectionUtil.getFieldValue(invokedObject, messages[8]);
                if (intermediate != null)
                {
                    Object resolved = ReflectionUtil.getFieldValue(intermediate, messages[4]);
                    if (resolved != null)
                    {
                        // The runtime class of the field value is kept, so a subclass name is
                        // reported rather than the field's declared type.
                        targetClass = resolved.getClass();
                        resolving = false;
                        if (toggle)
                        {
                            log.warn(messages[10]);
                        }
                    }
                    else
                    {
                        log.warn(messages[10]);
                    }
                    if (toggle)
                    {
                        log.warn(messages[5]);
                    }
                }
                else
                {
                    log.warn(messages[5]);
                }
            }
            catch (ReflectionException2 ex)
            {
                // A null invoked object is written as a fixed message text, so building this log
                // line cannot throw on it.
                log.error(messages[9] + (invokedObject != null ? invokedObject.toString() : messages[6])
                        + messages[7] + ex.toString(), ex);
            }
        }
        return targetClass;
    }

    @Override
    public String toString ()
    {
        boolean toggle = AgentFlags.resolveSwitch;
        StringBuilder sb = new StringBuilder();
        sb.append(messages[0]);
        // Each value is written through its own toString, and a null field appears as the text
        // null inside the quotes.
        sb.append(messages[1]).append(declaringClassName).append('\'');
        sb.append(messages[3]).append(methodName).append('\'');
        sb.append(messages[2]).append(invokedObject).append('\'');
        sb.append('}');

        String result = sb.toString();
        if (AgentFlags.counter != 0)
        { AgentFlags.resolveSwitch = !toggle; }
        return result;
    }

    private static char[] toCharArray(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= ';';
        }
        return chars;
    }

    /**
     * XORs each character in place with a five-entry key repeated by position. The result is
     * interned, so equal texts share one instance.
     */
    private static String decodeString(char[] chars)
    {
        int length = chars.length;

        for (int chars_off = 0; (length = length) > chars_off; chars_off++)
        {
            chars[chars_off] ^= new int[]{19, '\u007f', '&', 's', ';'}[chars_off % 5];
        }

        return (new String(chars)).intern();
    }
}
