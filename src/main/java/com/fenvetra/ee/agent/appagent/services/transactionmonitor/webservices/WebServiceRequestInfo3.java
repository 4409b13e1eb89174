/*
 * Captures the details of a web-service call at the moment an intercepted method runs. The
 * constructor follows fixed reflective paths from the first method argument and from the invoked
 * object. It stores a service name, a transport URL and an operation name, and logs each one at
 * debug level. The getters only return what was captured, and getPropertyValue returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceRequestInfo3 implements CallContext
{
    public final static Logger logger = Logger
            .getLogger(decodeString(decodeChars("")));
    /**
     * Segments passed to ReflectionUtil.resolvePath against the invoked object to reach the value
     * returned by getTransportUrl.
     */
    public static final String[] invokedObjectPath = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) };
    public static final String[] paramPath = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) };
    /**
     * Resolved from the invoked object and cast straight to String, unlike the other two values,
     * which go through RequestDescriptor.toStringValue.
     */
    public static final String[] fieldPath = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) };
    private String invokedValue;
    private String resolvedField;
    private String paramName;
    private static final String[] encodedStrings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")) };

    public WebServiceRequestInfo3(MethodExecutionEnvironment mee)
    {
        try
        {
            // Reads the first parameter, so a call with no arguments throws here; the catch below
            // then leaves all three fields null.
            this.paramName = RequestDescriptor
                    .toStringValue(ReflectionUtil.resolvePath(mee.getParamValues()[0], paramPath));
            if (logger.isDebugEnabled())
            {
                logger.debug(encodedStrings[3] + this.paramName);
            }
            this.invokedValue = RequestDescriptor.toStringValue(ReflectionUtil.resolvePath(
                    mee.getInvokedObject(), invokedObjectPath));
            if (logger.isDebugEnabled())
            {
                logger.debug(encodedStrings[2] + this.invokedValue);
            }
            // A non-String at the end of this path throws ClassCastException, which is caught
            // below; paramName and invokedValue keep their values because they were assigned
            // first.
            this.resolvedField = ((String) ReflectionUtil.resolvePath(mee
                    .getInvokedObject(), fieldPath));
            if (logger.isDebugEnabled())
            {
                logger.debug(encodedStrings[0] + this.resolvedField);
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged as a warning, so the object is still built, with the
            // fields not yet reached left null.
            logger.warn(encodedStrings[1], e);
        }
    }

    public String getTransportUrl()
    {
        return this.invokedValue;
    }

    public String getOperationName()
    {
        return this.resolvedField;
    }

    public String getServiceName()
    {
        return this.paramName;
    }

    public String getPropertyValue()
    {
        // This class captures no property value.
        return null;
    }

    // First step of the XOR string decoding
    private static char[] decodeChars(String s)
    {
        char[] toReturn = s.toCharArray();
        // Only a single-char input gets this extra XOR before the cycle in decodeString.
        if (toReturn.length == 1)
        {
            toReturn[0] = ((char) (toReturn[0] ^ '+'));
        }
        return toReturn;
    }

    // Second step of the XOR string decoding
    private static String decodeString(char[] chars)
    {
        int l = chars.length;
        // Five-key XOR cycle by index mod 5; chars is changed in place and the interned String is
        // returned.
        for (int c = 0; c < l; c++)
        {
            switch (c % 5)
            {
                case 0:
                    chars[c] = ((char) (chars[c] ^ '0'));
                    break;
                case 1:
                    chars[c] = ((char) (chars[c] ^ '9'));
                    break;
                case 2:
                    chars[c] = ((char) (chars[c] ^ 'g'));
                    break;
                case 3:
                    chars[c] = ((char) (chars[c] ^ 'M'));
                    break;
                default:
                    chars[c] = ((char) (chars[c] ^ '+'));
            }
        }
        return new String(chars).intern();
    }
}
