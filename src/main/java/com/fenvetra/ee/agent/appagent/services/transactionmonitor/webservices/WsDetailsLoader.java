/*
 * Pulls two names out of an object graph by reflection and exposes them through
 * ReflectiveNameSource: getServiceName returns the primary value and getOperationName the
 * secondary one. setSource must be called before loadValues, which follows a fixed chain of field
 * reads and one method call starting at the source, then clears the source reference. Both values
 * start from decoded defaults, so they hold something even if a step fails. The other four name
 * getters throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WsDetailsLoader implements ReflectiveNameSource
{
    /**
     * Keeps this default unless loadValues gets through to its final step.
     */
    private String primaryValue = strings[1];

    /**
     * Replaced midway through loadValues, so if a later step fails this value is updated while
     * primaryValue keeps its default.
     */
    private String secondaryValue = strings[0];

    /**
     * Held only between setSource and loadValues. The finally block nulls it whether or not
     * loading succeeds, so each source is read once.
     */
    private Object source;

    private static final Logger log;

    public static final String ownerFieldName;

    public static final String valueFieldName;

    public static final String innerFieldName;

    public static final String stringFieldName;

    public static final String targetFieldName;

    public static final String loaderClassName;

    public static final String factoryMethodName;

    public static final String factoryFieldName;

    private static final String[] strings;

    public WsDetailsLoader()
    {
    }

    public void setSource(Object source)
    {
        this.source = source;
    }

    public void loadValues()
    {
        try
        {
            // The chain runs from the source's field to target, then to the factory method's
            // result on target, then to its factory field, giving the name object. One field of
            // the name object gives the secondary value, and three more hops give the primary
            // value.
            Object target =
                    ReflectionUtil.getFieldValue(source, targetFieldName);
            // If target is null, getClass throws NullPointerException, which the catch below
            // handles like any other exception.
            Class clazz = loadTargetClass(target);
            Object axisInternalObj =
                    ReflectionUtil.invokeMethod(target, factoryMethodName,
                                                       ReflectionFlags.SINGLE_CLASS_PARAMETER,
                                                       new Object[]{clazz});


            Object nameInternalObj = ReflectionUtil.getFieldValue(axisInternalObj,
                                                                    factoryFieldName);


            Object uriInternalObject =
                    ReflectionUtil.getFieldValue(nameInternalObj, stringFieldName);


            secondaryValue = ObjectStringConverter.toLocalName(uriInternalObject);


            final Object axisNameObject =
                    ReflectionUtil.getFieldValue(nameInternalObj, innerFieldName);


            final Object axisNameCharsObject =
                    ReflectionUtil.getFieldValue(axisNameObject, ownerFieldName);


            final Object axisNameStringObject =
                    ReflectionUtil.getFieldValue(axisNameCharsObject, valueFieldName);


            primaryValue = ObjectStringConverter.toLocalName(axisNameStringObject);
        }
        catch (Exception e)
        {
            // Any failure along the chain is logged as a warning and swallowed, and each value
            // keeps whatever it had reached.
            log.warn(strings[3], e);
        }
        finally
        {
            source = null;
        }

        // The debug message is built only when debug logging is enabled, which skips the
        // concatenation otherwise.
        if (log.isDebugEnabled())
        {
            log.debug(strings[4] + primaryValue + strings[2] + secondaryValue + "");
        }
    }

    /**
     * Protected, so a subclass can change how the class passed to the factory method is found.
     */
    protected Class loadTargetClass(Object target) throws ClassNotFoundException
    {
        // The named class is loaded through the loader that defined target's class. If that loader
        // is null, loadClass throws NullPointerException, which loadValues catches.
        Class clazz = target.getClass();
        final ClassLoader classLoader = clazz.getClassLoader();

        clazz = classLoader.loadClass(loaderClassName);
        return clazz;
    }

    public String getServiceName()
    {
        return primaryValue;
    }

    public String getOperationName()
    {
        return secondaryValue;
    }

    /**
     * Only the service and operation names come from loaded values. These four getters throw on
     * every call.
     */
    public String getEndpointName()
    {
        throw new UnsupportedOperationException();
    }

    public String getNamespace()
    {
        throw new UnsupportedOperationException();
    }

    public String getPortName()
    {
        throw new UnsupportedOperationException();
    }

    public String getAddress()
    {
        throw new UnsupportedOperationException();
    }

    // Prepares an encoded constant for decoding; single-character values get an extra mask.
    private static char[] toXorChars(String value)
    {
        char[] chars = value.toCharArray();
        if (chars.length == 1)
        {
            // A one-character value gets 0x76 here and key 97 at index 0, for a combined mask of
            // 0x76 ^ 0x61 = 0x17.
            chars[0] ^= 0x76;
        }
        return chars;
    }

    // Decodes an XOR-masked constant with a five-value repeating key.
    private static String xorDecode(char[] chars)
    {
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            switch (index % 5)
            {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    
    static {
        // The five strings share this table: indexes 0 and 1 seed the two values, 2 and 4 frame
        // the debug line, and 3 is the warning message.
        final String[] decryptedStrings = new String[5];

        factoryMethodName = xorDecode(toXorChars(""));

        valueFieldName = xorDecode(toXorChars(""));

        innerFieldName = xorDecode(toXorChars(""));

        ownerFieldName = xorDecode(toXorChars(""));

        stringFieldName = xorDecode(toXorChars(""));

        targetFieldName = xorDecode(toXorChars(""));

        loaderClassName = xorDecode(toXorChars(""));

        factoryFieldName = xorDecode(toXorChars(""));

        decryptedStrings[0] = xorDecode(toXorChars(""));
        decryptedStrings[1] = xorDecode(toXorChars(""));
        decryptedStrings[2] = xorDecode(toXorChars(""));
        decryptedStrings[3] = xorDecode(toXorChars(""));
        decryptedStrings[4] = xorDecode(toXorChars(""));

        strings = decryptedStrings;

        log = Logger.getLogger(xorDecode(toXorChars("")));
    }

}
