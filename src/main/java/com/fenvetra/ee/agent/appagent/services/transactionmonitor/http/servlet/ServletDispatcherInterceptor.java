/*
 * Runs at the start and end of an intercepted dispatch call and ties that call to a servlet
 * request context in the current transaction context. At the start it reuses the existing request
 * context, or creates one from the first two arguments, and then initializes the shared
 * HttpRequestData from the first argument. It attaches that data to the context and reads a
 * property as the URI for logging and a marked-URI check. The start hook returns the Byte 1 only
 * when it created the context, and returns null otherwise. The end hook clears the request context
 * only when the value it checks is that Byte 1.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletDispatcherInterceptor extends AbstractInterceptor
{
    /**
     * Static fields initialize in textual order: this logger, the interceptor id, the strings
     * array, then the static block that sets name and description.
     */
    private static final Logger logger = Logger.getLogger(decrypt(toChars("")));
    /**
     * Fixed at class load from the enum's ordinal, so reordering that enum changes the id this
     * interceptor reports.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.DispatcherServletInterceptor.ordinal();
    private static final String name;
    private static final String description;
    
    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }
    
    
    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        // Parameters are required because the begin hook reads params[0] and params[1].
        return true;
    }
    
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }
    
    public Object onMethodBeginTracked(Object thisObject, String className, String methodName, Object[] params, int executionId)
    {
        // Get or initialize HTTP data
        if (thisObject == null)
        {
            return null;
        }
        TransactionContext2 ei = TransactionMonitorAgentService.getTransactionMonitor().getTransactionContext();
        TransactionContext3 ti = ei.getRequestContext();
        // Stays null unless this call creates the request context, and is returned as the user
        // data.
        Byte streamCloseValue = null;
        if (ti == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[6] + ti);
            }
            // Needs at least two parameters; a null result means the monitor declined this entry
            // point, so no request data is set up.
            ti = TransactionMonitorAgentService.getTransactionMonitor().createRequestContext(params[0], params[1], TransactionEntryPointType.SERVLET, BusinessTransactionType.SERVLET);
            if (ti == null)
            {
                // This means we didn't want to start tracking this entry point
                return null;
            }
            // Byte 1 marks this call as the creator, and therefore the one whose end should clear
            // the context.
            streamCloseValue = Byte.valueOf((byte) 1);
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[0] + ti + strings[2]);
            }
            // When an enclosing call created the context without a key, this call supplies the key
            // and attachment; any existing key is kept, so the first objects recorded stay in
            // place.
            if (ti.getTrackingKey() == null)
            {
                // record the objects passed to this method if none are set yet
                ti.setTrackingKey(params[0]);
                ti.setAttachment(params[1]);
            }
        }
        // The request data object comes from the transaction context and is re-initialized from
        // this call's arguments each time before being attached to the request context.
        HttpRequestData requestData = (HttpRequestData)ei.get(HttpRequestData.class);
        requestData.init(params[0], thisObject, className);
        ti.setHttpRequestData(requestData);
        String uri = requestData.getPropertyString(strings[1]);
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[5] + uri);
        }
        // a tracked servlet request
        if (null != streamCloseValue && streamCloseValue.byteValue() == (byte) 1)
        {
            if (!StringUtils.isEmpty(uri))
            {
                if (TransactionMonitorAgentService.getTransactionMonitor().isMarkedUri(uri))
                {
                    logger.debug(strings[3]);
                }
            }
        }
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[4] + MethodExecutionEnvironment.toString(thisObject, className, methodName, params) + "");
        }
        return streamCloseValue;
    }
    
    public void onMethodEndTracked(Object thisObject, Object resultObj, String calledClassName, String calledMethodName, Object[] params, Throwable throwable,
            Object userData, int executionId)
    {
        if (thisObject == null)
        {
            return;
        }
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[7] + thisObject);
        }
        // close if this is the one who opened the call-stack
        if (null != thisObject && ((Byte) thisObject).byteValue() == (byte) 1)
        {
            TransactionMonitorAgentService.getTransactionMonitor().getTransactionContext().clearRequestContext();
        }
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
    
    /**
     * Eight decoded log messages, used by index 0 through 7 in the two hooks; index 1 is the
     * property key read as the URI.
     */
    private static final String[] strings = { decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars("")),
            decrypt(toChars("")) };
    
    static
    {
        name = decrypt(toChars(""));
        description = decrypt(toChars(""));
    }
    
    // Decodes an obfuscated string constant.
    private static char[] toChars(String str)
    {
        // Only a single-character input gets an extra XOR with 3 here; longer inputs pass through
        // unchanged to decrypt.
        char[] chars = str.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 3;
        }
        return chars;
    }
    
    private static String decrypt(char[] chars)
    {
        // Mutates the given array in place with keys chosen by index mod 5; for example, index 6
        // gives 6 % 5 = 1 and XORs with 114.
        int c = 0;
        int inc;
        int len = chars.length;
        while (c < len)
        {
            inc = 0;
            switch (c % 5)
            {
                case 0:
                    inc = 20;
                    break;
                case 1:
                    inc = 114;
                    break;
                case 2:
                    inc = 67;
                    break;
                case 3:
                    inc = 1;
                    break;
                default:
                    inc = 3;
            }
            chars[c] ^= inc;
            c++;
        }
        return new String(chars).intern();
    }
}
