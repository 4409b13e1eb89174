/*
 * Copies a correlation header onto the object returned by an intercepted call. Nothing is done at
 * method begin. At method end the header is built from the current transaction context when there
 * is one. Otherwise it is read reflectively from a request object held in a field of the
 * intercepted instance. A header found either way is stored on the return value through a
 * reflective two-argument call under a fixed key, and field names, method names and log texts come
 * from the strings array built in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ClassNameConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Collects data from an Synapse http decorated request.  This interceptor
 * captures the correlation header of the current transaction, or of the
 * decorated request, and stores it as a property on the returned object.
 */
public class SynapseHttpDecoratorInterceptor extends AbstractInterceptor
{

    private static final String name;

    private static final String description;

    /**
     * Taken from the ordinal of this interceptor's entry in the registry's Id enum, so reordering
     * that enum changes the id that getInterceptorId reports.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SynapseHttpDecorator.ordinal();

    /**
     * Fetched once per instance and asked for the current transaction context each time an
     * intercepted call ends.
     */
    private final TransactionMonitor transactionContextProvider = TransactionMonitorAgentService.getTransactionMonitor();

    private final ExitCallFilter<TransactionContext4> exitCallNamer = new CorrelationHeaderBuilder();

    private static final Logger log;

    public SynapseHttpDecoratorInterceptor()
    {
        super();

    }

    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] parms, int currentFrameId)
    {
        // Nothing is computed at begin, and onMethodEndTracked never reads returnFromBegin.
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] parms, Throwable t, Object returnFromBegin,
                                   int frameId)
    {
        // Read once so each debug message below skips its string concatenation when debug logging
        // is off.
        boolean debug = log.isDebugEnabled();
        // Without a return value there is nothing to attach the header to, so the method stops
        // after a warning.
        if (returnValue == null)
        {
            log.warn(strings[11]);
            return;
        }

        String correlationHeader = null;
        // A current transaction context takes precedence, and the request object is consulted only
        // when this is null.
        TransactionContext4 tc = transactionContextProvider.getCurrentTransactionContext();
        if (tc != null)
        {
            correlationHeader = exitCallNamer.buildCorrelationHeader(tc);
            if (debug) log.debug(strings[10] + correlationHeader + strings[12]);
        }
        else
        {
            try
            {
                // Without a transaction context the header is read from the decorated request
                Object synapseHttpRequest = ReflectionUtil.getFieldValue(invokedObject, strings[7]);
                if (synapseHttpRequest == null)
                {
                    log.warn(strings[1]);
                }
                else
                {
                    // Calls the one-argument method named by strings[13] with the argument array
                    // defined on SynapseHttpCorrelationInterceptor; the result is cast to String,
                    // so that method must return a String or null.
                    correlationHeader = (String) ReflectionUtil.invokeMethod(synapseHttpRequest, strings[13], ReflectionFlags.ONE_PARAM, SynapseHttpCorrelationInterceptor.CORRELATION_HEADER_ARGS);
                    if (debug) log.debug(strings[8] + correlationHeader + strings[6] + synapseHttpRequest.hashCode());
                }
            }
            catch (ReflectionException2 re)
            {
                // A suppressed failure is dropped silently; in both cases correlationHeader stays
                // null and control falls through to the final debug message.
                if (!re.isSuppressed()) log.warn(strings[2], re);
            }

        }

        // Example: with a context present, the built header is stored on returnValue as the pair
        // (strings[5], header) and the method returns at once, so the closing debug message is
        // logged only when neither path produced a header.
        if (correlationHeader != null)
        {
            try
            {
                ReflectionUtil.invokeMethod(returnValue, strings[14], ReflectionFlags.TWO_PARAMS,
                        new String[]
                                {strings[5], correlationHeader});
                if (debug) log.debug(strings[0] + correlationHeader + strings[4]);

                // Both the success and the failure branch return here, which keeps the closing "no
                // header" debug message from being logged.
                return;
            }
            catch (ReflectionException2 re)
            {
                if (!re.isSuppressed()) log.warn(strings[3], re);
                return;
            }
        }

        if (debug) log.debug(strings[9]);


    }


    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    // Decoding of the encoded string constants
    private static char[] decodeChars(String input)
    {
        char[] result = input.toCharArray();
        
        // A one-character input gets an extra XOR with '@' here, and decodeString then applies its
        // index-0 key 'y' as well.
        if ( result.length == 1 )
            result [0] ^= '@';
        
        return result;
    }

    private static String decodeString(char[] input)
    {
        for ( int i = 0, len = input.length; i < len; i++)
        {
            char cipher;

            switch ( i % 5 )
            {
            
                case 0:
                    cipher = 'y';
                    break;
                
                case 1:
                    cipher = '?';
                    break;
                
                case 2:
                    cipher = '\u0014';
                    break;
                
                case 3:
                    cipher = '$';
                    break;
                
                default:
                    cipher = '@';
                    break;
                
            }
            
            // The array passed in is overwritten in place and then wrapped in a new String.
            input [i] = ( char ) ( input [i] ^ cipher );
        }
    
        // Interned, so equal results share one String instance.
        return new String ( input ).intern ();
    }

    // Encoded string constants
    private static final String[] strings;

    static
    {
        // Fifteen slots cover indices 0 to 14, and onMethodEndTracked reads every one of them.
        String[] s = new String[15];

        name = decodeString ( decodeChars ( "" ) );
        description = decodeString ( decodeChars ( "" ) );
        s[ 0] = decodeString ( decodeChars ( "" ) );
        s[ 1] = decodeString ( decodeChars ( "" ) );
        s[ 2] = decodeString ( decodeChars ( "" ) );
        s[ 3] = decodeString ( decodeChars ( "" ) );
        s[ 4] = decodeString ( decodeChars ( "" ) );
        s[ 5] = decodeString ( decodeChars ( "" ) );
        s[ 6] = decodeString ( decodeChars ( "" ) );
        s[ 7] = decodeString ( decodeChars ( "" ) );
        s[ 8] = decodeString ( decodeChars ( "" ) );
        s[ 9] = decodeString ( decodeChars ( "" ) );
        s[10] = decodeString ( decodeChars ( "" ) );
        s[11] = decodeString ( decodeChars ( "" ) );
        s[12] = decodeString ( decodeChars ( "" ) );
        s[13] = decodeString ( decodeChars ( "" ) );
        s[14] = decodeString ( decodeChars ( "" ) );

        // The final field is assigned only after every slot is filled.
        strings = s;
        log = Logger.getLogger ( decodeString ( decodeChars ( "" ) ) );
    }
}
