/*
 * Clears a cached name at the start of the intercepted method: the method's first argument is
 * logged and then removed from ExitCallNameCache, the shared cache that the Akka 2.1 interceptor
 * fills through stashName. Parameters are passed to the begin callback, and the end callback has
 * no body.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor for Akka 2.2.0 header propagation.
 */
public class Akka220HeaderPropagator extends AbstractInterceptor
{
    private static final String interceptorName = xorToString(xorChars(""));

    private static final String interceptorDescription = xorToString(xorChars(""));

    /**
     * Enum ordinal, so its value depends on the position of the constant inside
     * FastInterceptorClassRegistry.Id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.Akka220HeaderPropagationInterceptor.ordinal();

    private static Logger log = Logger.getLogger(xorToString(xorChars("")));

    private static final String debugPrefix =  xorToString(xorChars(""));

    @Override
    public Object onMethodBeginTracked(Object obj, String className, String methodName, Object[] params, int interceptorStorage)
    {
        if (log.isDebugEnabled())
        {
            // Assumes params holds at least one element; unlike the Akka 2.1 interceptor, there is
            // no null or length check before params[0] is read.
            log.debug(debugPrefix + params[0]);
        }
        // Runs whether or not debug logging is on; the result of the removal is not checked.
        ExitCallNameCache.removeCachedName(params[0]);
        return null;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public void onMethodEndTracked(Object obj, Object returnVal, String className, String methodName, Object[] params, Throwable thrown, Object tracedCallStateObj, int interceptorStorage)
    {
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public String getName()
    {
        return interceptorName;
    }

    @Override
    public String getDescription()
    {
        return interceptorDescription;
    }

    /**
     * Works like the Akka 2.1 version but with key 72 for one-character input and the cycle 41,
     * 73, 101, 4, 72 in xorToString.
     */
    private static char[] xorChars(String r)
    {
        char[] c = r.toCharArray();
        if (c.length == 1)
        {
            c[0] ^= 72;
        }
        return c;
    }

    private static String xorToString(char[] s)
    {
        char[] newChars = s;
        for (int i = 0, len = newChars.length; i < len; i++)
        {
            char keyString;
            switch(i % 5)
            {
                case 0:
                    keyString = 41;
                    break;
                case 1:
                    keyString = 73;
                    break;
                case 2:
                    keyString = 101;
                    break;
                case 3:
                    keyString = 4;
                    break;
                default:
                    keyString = 72;
                    break;
            }
            newChars[i] = (char)(newChars[i] ^ keyString);
        }
        return new String(newChars).intern();
    }
}
