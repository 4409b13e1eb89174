package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestTracker;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletCorrelationIdProvider implements RequestTracker
{
    private static final String[] strings;

    static
    {
        String[] t = new String[5];
        t[0] = xorToString(xorChars(""));
        t[1] = xorToString(xorChars(""));
        t[2] = xorToString(xorChars(""));
        t[3] = xorToString(xorChars(""));
        t[4] = xorToString(xorChars(""));
        strings = t;
    }

    /**
     * Resolves a correlation id from the given object, falling back to a static lookup.
     *
     * @param log the log
     * @param objectWithRequest The object containing the request field.
     * @return the correlation id, or null if none.
     */
    @Override
    public String readResponseBody(Logger log, Object objectWithRequest)
    {
        String record = (String) ReflectionUtil.readFieldValue(objectWithRequest, strings[2]);
        if (record == null)
        {
            try
            {
                // call a static method loaded through the object's class loader and read the id from its result
                Object outcome = Class
                        .forName(strings[4], true, objectWithRequest.getClass().getClassLoader())
                        .getMethod(strings[3])
                        .invoke(null);
                if (outcome != null)
                {
                    record = (String) ReflectionUtil.readFieldValue(outcome, strings[1]);
                }
            }
            catch (Exception e)
            {
                // log a debug message and return what was found so far
                if (log.isDebugEnabled())
                {
                    log.debug(strings[0], e);
                }
            }
        }
        return record;
    }

    private static char[] xorChars(String r)
    {
        char[] c = r.toCharArray();

        for (int i = 0, len = c.length; i < len; i++)
        {
            char keyString;
            switch(i % 5)
            {
                case 0:
                    keyString = 15;
                    break;
                case 1:
                    keyString = 73;
                    break;
                case 2:
                    keyString = 111;
                    break;
                case 3:
                    keyString = 66;
                    break;
                default:
                    keyString = 94;
                    break;
            }
            c[i] = (char)(c[i] ^ keyString);
        }

        return c;
    }

    private static String xorToString(char[] s)
    {
        return new String(s).intern();
    }
}
