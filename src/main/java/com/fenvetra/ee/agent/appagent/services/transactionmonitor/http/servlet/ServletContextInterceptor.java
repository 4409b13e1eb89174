/*
 * Reports the HTTP status code passed to the intercepted call, together with the intercepted
 * object and this interceptor's request tracker, to the error detector that the agent's
 * transaction monitor exposes, and clears that detector's error flag when the call ends. Both
 * hooks look the detector up again on each call rather than keeping it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseErrorDetector;

public class ServletContextInterceptor extends AbstractInterceptor
{
    /**
     * One tracker per interceptor instance, handed to the detector on every status report.
     */
    private final RequestTracker handler = new DefaultRequestTracker();
    
    /**
     * Decoded once, when the class is initialized.
     */
    private static final String name = decrypt("");
    
    private static final String description = decrypt("");
    
    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }
    
    @Override
    public Object onMethodBeginTracked(Object thisObject, String className, String methodName, Object[] params, int executionId)
    {
        // The first argument must be a non-null Integer; any other value fails the cast or the
        // unboxing before anything is reported.
        int statusCode = ((Integer) params[0]).intValue();
        HttpResponseErrorDetector hei = getRequestContext();
        hei.reportResponseStatus(statusCode, thisObject, handler);
        // Returning null means no user data reaches onMethodEndTracked.
        return null;
    }
    
    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public String getDescription()
    {
        return description;
    }
    
    public void onMethodEndTracked(Object thisObject, Object resultObj, String calledClassName, String calledMethodName, Object[] params, Throwable throwable,
            Object userData, int executionId)
    {
        // Runs after each tracked call because shouldCallOnMethodEnd returns true, resetting what
        // the status report may have set.
        getRequestContext().clearErrorFlag();
    }
    
    public static HttpResponseErrorDetector getRequestContext()
    {
        // Resolved through the agent service on every call, so the hooks always use whatever
        // detector the monitor currently holds.
        return TransactionMonitorAgentService.getTransactionMonitor().getErrorService().getStatusRange();
    }
    
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }
    
    @Override
    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.getInterceptorId();
    }
    
    // Decodes an obfuscated string constant.
    private static String decrypt(String str)
    {
        // The key for each character depends only on its index mod 5, so the five keys repeat
        // every five characters; for example, index 7 gives 7 % 5 = 2 and XORs with 102.
        char[] chars = str.toCharArray();
        int c = 0;
        int inc;
        int len = chars.length;
        while (c < len)
        {
            inc = 0;
            switch (c % 5)
            {
                case 0:
                    inc = 62;
                    break;
                case 1:
                    inc = 23;
                    break;
                case 2:
                    inc = 102;
                    break;
                case 3:
                    inc = 42;
                    break;
                default:
                    inc = 92;
            }
            chars[c] ^= inc;
            c++;
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
