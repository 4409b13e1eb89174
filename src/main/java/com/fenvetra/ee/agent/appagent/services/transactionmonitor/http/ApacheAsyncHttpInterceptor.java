/*
 * Instruments an asynchronous Apache HTTP client call through the request object passed as its
 * first argument. createEndpoint reads the host, port and URL from that request by reflection to
 * build the HttpIdentity of the called endpoint. captureEntry writes a correlation header into the
 * same request by reflectively invoking a two-String setter on it. Reflection failures are logged
 * rather than thrown: createEndpoint then returns null, and captureEntry leaves the request
 * without the header.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URL;

public class ApacheAsyncHttpInterceptor extends AbstractHttpInterceptor
{
    /**
     * Being an enum ordinal, this id is the constant's position in
     * FastInterceptorClassRegistry.Id, so reordering those constants changes what getInterceptorId
     * returns.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.ApacheAsyncHTTPTransactionDecorator.ordinal();

    private final static Logger logger = Logger.getLogger(decodeString(decodeChars("")));
    
    /**
     * Sampled once per instance at construction, so a later change of log level does not switch
     * these debug messages on or off for an existing instance.
     */
    private final boolean debugEnabled = logger.isDebugEnabled();

    private static final String name = decodeString(decodeChars(""));

    public static final String description = decodeString(decodeChars(""));
    
    public static final String setterMethodName = decodeString(decodeChars(""));
    
    /**
     * The types of the parameters taken by the setter methods
     */
    public static final Class[] setterParamTypes = { String.class, String.class };

    
    @Override
    protected HttpIdentity createEndpoint(Object invokedObject, String sourceClassName, 
            String sourceMethodName, Object[] args)
    {
        try
        {
            Object req = args[0];
            String hostname = (String)ReflectionUtil.getMemberValue(req, encodedStrings[6]);
            
            // Need to parseInt because the value could be an Integer
            Object portNumber =  ReflectionUtil.getMemberValue(req, encodedStrings[7]);
            // Going through String.valueOf accepts an Integer or a String alike, e.g. Integer 8080
            // becomes "8080" and then 8080; a null member becomes "null", whose
            // NumberFormatException is not caught by the handler below.
            int portNumberInt = Integer.parseInt(String.valueOf(portNumber));
            
            Object requestUrlObj = ReflectionUtil.getMemberValue(req, encodedStrings[5]);
            String scheme =  null;
            
            String requestUrlStr = (String) ReflectionUtil.getMemberValue(requestUrlObj, encodedStrings[4]);
            String requestQuery =  (String) ReflectionUtil.getMemberValue(requestUrlObj, encodedStrings[8]);
            
            // A real java.net.URL wins and is handed to HttpEndpointFactory.fromUrl, so the
            // hostname, port and query read above are then ignored.
            if (requestUrlObj != null && requestUrlObj instanceof URL)
            {
                return HttpEndpointFactory.fromUrl((URL)requestUrlObj);
            }
            
            // HttpIdentity replaces the null scheme with its defaultPrefix when it builds its key.
            return new HttpIdentity(scheme, hostname, portNumberInt, requestUrlStr, requestQuery);
        }
        catch (ReflectionException2 re)
        {
            // A null endpoint is the failure result here, after the reflection error is logged.
            logger.error(encodedStrings[9], re );
            return null;
        }
    }

    @Override
    protected boolean isEnabled()
    {
        return true;
    }

    @SuppressWarnings({ "hiding", "boxing" })
    @Override
    protected void captureEntry(Object invokedObject, String sourceClassName,
            String sourceMethodName, Object[] arguments, Throwable thrown, Object result, TransactionContext4 context, int decrementVal)
    {
        if (debugEnabled)
        {
            logger.debug(encodedStrings[1] + context);
         
        }

        // Firstly, get hold of the request, which is the first argument.
        Object request = arguments[0];
        // With no request there is nothing to write the header into, so entry capture stops
        // silently.
        if (request == null) return;
        
        try
        {
          // Now try to access the setter method
          String correlationHeaderValue ="";
          // The header is derived from the context and its current exit call; without a context a
          // default header value is used instead.
          correlationHeaderValue =  context != null ? CorrelationHelper.createCorrelationHeader(context, context.getExitCall())
              : CorrelationHelper.createDefaultCorrelationHeader();

          
          // The setter is looked up by name with two String parameters: the fixed header name from
          // encodedStrings[2] and the value just built.
          ReflectionUtil.invokeMethod(request, setterMethodName, setterParamTypes, new Object[] { encodedStrings[2], correlationHeaderValue });
         
            if (debugEnabled)
            {
                logger.debug(encodedStrings[0] + correlationHeaderValue);
            }
        }
        catch (ReflectionException2 re)
        {
            // Only the cause is passed on, and the call continues without the correlation header.
            logger.warn(encodedStrings[3] + re.getMessage(), re.getCause());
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

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }


    /**
     * Only single-character inputs get an extra XOR with 47 here; the array comes from
     * toCharArray, so decodeString may overwrite it in place.
     */
    private static char[] decodeChars(String encodedStr) {
        char[] temp = encodedStr.toCharArray();
        if(temp.length == 1) {
            temp[0] = (char)(temp[0] ^ 47);
        }
        return temp;
    }

    private static String decodeString(char []str) {
        // Each character is XORed with a key picked by i % 5, e.g. index 0 uses 15 and index 6
        // uses 113; the result is interned.
        for(int i=0, j=str.length; i<j; i++)    {
            str[i] = (char)(str[i] ^ (((i % 5)) == 0 ? 15 : ((i % 5)) == 1 ? 113 : ((i % 5)) == 2 ? 127 : ((i % 5)) == 3 ? 96 : 47));
        }
        return new String(str).intern();
    }

    /**
     * Declared after the other static fields, this array is read only from methods, so its late
     * initialization does not affect the field initializers above.
     */
    private static final String encodedStrings[] =
        {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
        };
}
