/*
 * Writes the current transaction's correlation id into an object held in a field of the
 * intercepted instance. Method begin returns the current transaction context. Method end does
 * nothing unless that returned value is non-null. In that case it fetches the context again, reads
 * the object from the field named by strings[2], and sets that object's field strings[0] to the
 * correlation id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ReflectiveObjectAccessor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SynapseHttpTransactionInterceptor extends AbstractInterceptor
{
    private static final String name;

    private static final String description;

    private static final int interceptorId = FastInterceptorClassRegistry.Id.SynpaseHttpInterceptor.ordinal();

    private final TransactionMonitor transactionContextProvider = TransactionMonitorAgentService.getTransactionMonitor();

    private static final Logger log;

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

    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] parameter, int invocationId)
    {
        // onMethodEndTracked only tests returnFromBegin for null and then looks the context up
        // anew, so this value acts as a marker that a transaction was active at begin.
        return transactionContextProvider.getCurrentTransactionContext();
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] parms, Throwable t, Object returnFromBegin,
                                   int invocationId)
    {
        if (returnFromBegin == null)
        {
            return;
        }

        Object synapseHttpTransportSenderObject;

        // Looked up again at end; if no context is current now, nothing is written even though one
        // existed at begin.
        TransactionContext4 tc = transactionContextProvider.getCurrentTransactionContext();

        if (tc != null)
        {
            try
            {
                // Place the correlation header on the transport object
                String correlationId = tc.getCorrelationId();
                // A null transport object is skipped without a warning, but the debug message
                // below is still logged with the id.
                synapseHttpTransportSenderObject = ReflectionUtil.getFieldValue(invokedObject, strings[2]);
                if (synapseHttpTransportSenderObject != null)
                {
                    ReflectiveObjectAccessor.setReflectedField(synapseHttpTransportSenderObject, strings[0], correlationId);
                }

                if (log.isDebugEnabled())
                {
                    log.debug(strings[3] + correlationId);
                }

            }
            catch (ReflectionException2 re)
            {
                // Logged at error level for every failure; isSuppressed is not consulted here.
                log.error(strings[1], re);
            }
        }
    }

    // Decoding of the encoded string constants
    private static String decodeString(String encoded)
    {
        // There is no extra step for one-character input; each character is XORed only with the
        // key for its index modulo 5, for example index 8 with 8 % 5 = 3 and 'S'.
        char[] input = encoded.toCharArray();

        for ( int i = 0, len = input.length; i < len; i++)
        {
            char cipher;

            switch ( i % 5 )
            {

                case 0:
                    cipher = ',';
                    break;

                case 1:
                    cipher = '\f';
                    break;

                case 2:
                    cipher = 't';
                    break;

                case 3:
                    cipher = 'S';
                    break;

                default:
                    cipher = (char) 11;
                    break;

            }

            input [i] = ( char ) ( input [i] ^ cipher );
        }

        return new String ( input ).intern ();
    }

    // Encoded string constants
    private static final String[] strings;

    static
    {
        // Four slots, for indices 0 to 3, all read in onMethodEndTracked.
        String[] s = new String[4];

        name = decodeString ( "" );
        description = decodeString ( "" );
        s[0] = decodeString ( "" );
        s[1] = decodeString ( "" );
        s[2] = decodeString ( "" );
        s[3] = decodeString ( "" );

        strings = s;
        // Depends on name being assigned earlier in this block, so these statements must keep this
        // order.
        log = Logger.getLogger ( name );
    }
}
