/*
 * Reads a request's path, server name, a header value and a count straight from its fields and
 * methods by reflection, in place of the base accessor. Member names and warning texts come from
 * NAMES; path and server name both read fields of one nested object that loadNestedObject fetches
 * from the request and caches. Reflection failures are logged as warnings and give null, or -1 for
 * the count, while remote host and protocol are fixed to empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletRequestCreator
        extends HttpRequestData
{
    private static Logger logger = Logger.getLogger(decodeString(decodeString("")));

    private Object nestedObject;

    /**
     * Indexed by use: 0 is the method called for a header lookup, 2, 3, 5, 7, 8 and 9 are field
     * names, and 1, 4 and 6 are warning messages.
     */
    private static final String[] NAMES = new String[]{
            decodeString(decodeString("")),
            decodeString(decodeString("")),
            decodeString(decodeString("")), decodeString(decodeString("")), decodeString(decodeString("")), decodeString(decodeString("")),
            decodeString(decodeString("")), decodeString(decodeString("")), decodeString(decodeString("")), decodeString(decodeString(""))
    };

    @Override
    public String getStringProperty(String key)
    {
        if (this.target == null) {
            return null;
        }
        // Only the first element of the array returned for key is read; a null or empty array
        // gives null, and a null target skips reflection.
        try
        {
            Object[] headers = (Object[])ReflectionUtil.invokeMethod(this.request, NAMES[0], ReflectionFlags.defaultFlags, new Object[]{key});
            if ((headers == null) || (headers.length <= 0)) {
                return null;
            }
            return (String)ReflectionUtil.getFieldValue(headers[0], NAMES[2]);
        } catch (ReflectionException2 ex) {
            logger.warn(NAMES[1], ex);
        }
        return null;
    }

    @Override
    public String getPath()
    {
        // Unlike the base getter, nothing is cached here but the nested object, so each call reads
        // the field again.
        try {
            loadNestedObject();
            return (String)ReflectionUtil.getFieldValue(this.nestedObject, NAMES[7]);
        } catch (ReflectionException2 ex) {
            logger.warn(NAMES[6], ex);
        }
        return null;
    }

    @Override
    public String getServerName()
    {
        try {
            loadNestedObject();
            return (String)ReflectionUtil.getFieldValue(this.nestedObject, NAMES[3]);
        } catch (ReflectionException2 ex) {
            logger.warn(NAMES[4], ex);
        }
        return null;
    }

    @Override
    public int getNonNegativeCount() {
        int nonNegativeCount = -1;
        try {
            Object request = ReflectionUtil.getFieldValue(this.request, NAMES[9]);
            if (request != null) {
                Object connection = ReflectionUtil.getFieldValue(request, NAMES[8]);

                // The Long is narrowed to int, keeping its low 32 bits, so 4294967297 gives 1.
                nonNegativeCount = new Long(((Long)connection).longValue()).intValue();
            }
        } catch (ReflectionException2 ex) {
            logger.warn(NAMES[4], ex);
        }
        return nonNegativeCount;
    }

    @Override
    public String getRemoteHost()
    {
        return "";
    }

    @Override
    public String getProtocol()
    {
        return "";
    }

    private void loadNestedObject() throws ReflectionException2
    {
        // A null field leaves nestedObject null, so the next call tries again.
        if (this.nestedObject == null)
            this.nestedObject = ReflectionUtil.getFieldValue(this.request, NAMES[5]);
    }

    private static char[] decodeString(String s)
    {
        char[] c = s.toCharArray();
        // A one-character input is XORed with ':' here before the five-value key pass.
        if (c.length == 1)
            c[0] = ((char)(c[0] ^ ':'));
        return c;
    }

    // XORs each character with a repeating five-value key.
    private static String decodeString(char[] c)
    {
        for (int i = 0; i < c.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 58;
                    break;
            }
            c[i] = ((char)(c[i] ^ key));
        }
        return new String(c).intern();
    }
}
