/*
 * Times calls of an HTTP client's request method without changing the request, since captureEntry
 * does nothing. createEndpoint builds a URL from the invoked object's host and port properties and
 * the target path in the first argument. A second argument adds a query string. If it is a String,
 * it is used directly. If its runtime class name matches expectedClassName, extractParameters
 * reads it as an array of name/value objects instead. The static block sets name before the
 * logger, because the logger is named from it. Reflection or URL errors are logged and yield a
 * null endpoint.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpClientGetInterceptor extends AbstractHttpInterceptor
{
    /**
     * An enum ordinal: reordering FastInterceptorClassRegistry.Id changes this id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.HTTPClientGetInterceptor.ordinal();
    private static final String name;
    private static final String description;

    private static final String nameFieldKey;
    private static final String valueFieldKey;
    private static final String expectedClassName;
    private static final Logger logger;

    static
    {
        description = decodeString("".toCharArray());
        
        valueFieldKey = decodeString("".toCharArray());
        name = decodeString("".toCharArray());
        expectedClassName = decodeString("".toCharArray());
        
        nameFieldKey = decodeString("".toCharArray());
        
        // Must stay after the assignment of name, which it reads.
        logger = Logger.getLogger(name);
      
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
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
    protected boolean isEnabled()
    {
        return true;
    }

    /** The call is only timed: nothing is written into the outgoing request. */
    @Override
    protected void captureEntry(Object invokedObject, String className, String methodName, Object[] args, Throwable thrown,
            Object returnValue, TransactionContext4 transactionContext, int exitId)
    {
    }

    @SuppressWarnings("boxing")
    @Override
    protected HttpIdentity createEndpoint(Object invokedObject, String sourceClassName, String sourceMethodName,
            Object[] args) 
    {
        
        try
        {
            String host;
            host = (String)ReflectionUtil.getPropertyValue(invokedObject, encodedStrings[4]);
            int port;
            // A null port property fails on unboxing with a NullPointerException, which neither
            // catch clause below handles.
            port = (Integer)ReflectionUtil.getPropertyValue(invokedObject, encodedStrings[1]);
            
            String queryString = "";
            // The first argument must be a String path, or the cast throws ClassCastException.
            String targetString = (String)args[0];
            
            // if the method was invoked with arguments, we'll try to extract the query string 
            if (args.length > 1 && args[1] != null)
            {
                Object secondArgument = args[1];
                
                if (secondArgument instanceof String)
                {
                    queryString = ((String) secondArgument);
                }
                // with the alternate flow flag set, the class name is checked for string arguments as well
                if ((!(secondArgument instanceof String) || AgentFlags.alternateFlow)
                        && args[1].getClass().getName().equals(expectedClassName))
                {
                    queryString = extractParameters(args[1]);
                }

            }
            
            // The query is appended only when non-empty, so a call without a second argument keeps
            // the bare target path.
            if ( !StringUtils.isEmpty(queryString) )
            {
                targetString += "" + queryString;
            }
            
            // The protocol comes from encodedStrings[0]; java.net.URL throws MalformedURLException
            // when no handler exists for it.
            return HttpEndpointFactory.fromUrl(new URL(encodedStrings[0], host, port, targetString));

        }
        catch (ReflectionException2 re)
        {
            // Exceptions already logged deeper in ReflectionUtil are not logged a second time.
            if (!re.isAlreadyLogged())
            {
                logger.warn(encodedStrings[2], re);
            }
        }
        catch (MalformedURLException mue)
        {
            logger.error(encodedStrings[3], mue);
        }
        
        // Reached only after one of the failures above.
        return null;
    }

    @SuppressWarnings({"boxing", "synthetic-access" })
    private String extractParameters(Object nameValuePairsObj) throws ReflectionException2
    {
        StringBuffer sb = new StringBuffer();
        
        // The cast requires an Object array; each element must expose the nameFieldKey and
        // valueFieldKey fields read below.
        Object[] nameValuePairs = (Object[]) nameValuePairsObj;
        
        for (Object nvp : nameValuePairs)
        {
            String parameterName = ((String) ReflectionUtil.getFieldValue(nvp, nameFieldKey ));    
            
            String parameterValue = ((String) ReflectionUtil.getFieldValue(nvp, valueFieldKey ));    
            sb.append(parameterName).append("").append(parameterValue).append("");
            
            // With the alternate-flow flag set, only the first pair is used.
            if (AgentFlags.alternateFlow)
                break;
        }
        
        // drop the trailing separator
        if (sb.length() > 0)
        {
            // Exactly one trailing character is removed when anything was appended; an empty array
            // gives an empty string.
            sb.setLength(sb.length()-1);
        }
        
        return sb.toString();

    }

    /**
     * Uses the same five-position XOR cycle as other classes but with its own keys, and without a
     * single-character pre-step.
     */
    private static String decodeString(char []str) {
        for(int i=0, j=str.length; i<j; i++)    {
            str[i] = (char)(str[i] ^ (((i % 5)) == 0 ? 106 : ((i % 5)) == 1 ? 114 : ((i % 5)) == 2 ? 4 : ((i % 5)) == 3 ? 120 : 86));
        }
        return new String(str).intern();
    }

    /**
     * Static initializers run in textual order, so the static block above runs before this array
     * exists; it must not read encodedStrings.
     */
    private static final String[] encodedStrings = {
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray()),
            decodeString("".toCharArray())
            };
}
