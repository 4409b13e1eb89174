package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Track entry points of spring integration message listeners.
 *
 */
public class SpringIntegrationReceiveInterceptor extends AbstractPojoEntryPoint
{
    private static final Logger logger =
            Logger.getLogger( decode( decode( "" ) ) );

    private static final String interceptorName = decode( decode( "" ) );

    private static final String interceptorDescription = decode( decode( "" ) );

    private final SpringIntegrationReceiveLoopInterceptor entryTracker =
            new SpringIntegrationReceiveLoopInterceptor();

    private final TransactionMonitor transactionMonitor =
            TransactionMonitorAgentService.getTransactionMonitor();

    private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringIntegrationReceiveEntryInterceptor.ordinal();


    @Override
    public Object onMethodBeginTracked( Object invokedObject, String className, String methodName, Object[] args, int btId )
    {
        try
        {
            TransactionContext2 context = transactionMonitor.getThreadContext();
            TransactionContext4 entryPointObject = context.getTransaction();

            if ( context.isTracking() && context.getTransaction() != null )
            {
                Byte entryType = toEntryType( ( byte ) 3 );
                entryTracker.onMethodEndTracked( entryType, invokedObject, className, methodName, args, null, null, btId );
                if ( context.getTransaction() == null )
                {
                    if ( logger.isDebugEnabled() )
                    {
                        logger.debug( lit[0] + entryPointObject );
                    }
                    if (AgentFlags.altFlowMode == 0)
                        return null;
                }
                if ( logger.isDebugEnabled() )
                {
                    logger.debug( lit[2] + entryPointObject );
                }
                abortTransaction();
            }
        }
        catch ( Throwable t )
        {
            logger.error( lit[1], t );
            abortTransaction();
        }
        return null;
    }

    protected void abortTransaction()
    {
        try
        {
            TransactionContext4 transaction = transactionMonitor.getActiveTransaction();
            logger.warn( lit[7] + transaction );
            if ( null != transaction )
            {
                synchronized ( transaction )
                {
                    transaction.setAborted( true );
                }
                if ( transaction.hasSnapshot() )
                {
                    SnapshotRequest context = transaction.getSnapshotRequest();
                    if ( null != context )
                    {
                        context.abort();
                    }
                }
            }
            transactionMonitor.abandonTransaction();
        }
        catch ( Throwable t )
        {
            logger.error( lit[8], t );
        }
    }


    @Override
    public void onMethodEndTracked( Object entryType, Object invokedObject, String className, String methodName, Object[] args, Throwable thrownException, Object returnedObject, int btId )
    {
        try
        {
            TransactionContext2 context = transactionMonitor.getThreadContext();
            if ( context.isTracking() && null == context.getTransaction() )
            {
                if ( null != returnedObject )
                {
                    String btName = ReflectiveNameResolver.nameFromObject( returnedObject );
                    if ( logger.isDebugEnabled() )
                    {
                        logger.debug( lit[6] + btName );
                    }
                    if ( null != btName )
                    {
                        transactionMonitor.setPendingBTName( btName );
                    }
                    // Start the BT through the entry tracker
                    entryTracker.onMethodBeginTracked( invokedObject, className, methodName, args, btId );
                    if ( logger.isDebugEnabled() )
                    {
                        if ( context.getTransaction() != null )
                        {
                            logger.debug( lit[5] + context.getTransaction() );
                            if (AgentFlags.altFlowMode == 0)
                                return;
                        }
                        logger.debug( lit[4] );
                    }
                }
            }
        }
        catch ( Throwable t )
        {
            logger.error( lit[3], t );
            abortTransaction();
        }
    }


    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName()
    {
        return interceptorName;
    }

    public String getDescription()
    {
        return interceptorDescription;
    }
    private static final String[] lit;
    static {
        lit = new String[9];
        lit[0] = decode( decode( "" ) );
        lit[1] = decode( decode( "" ) );
        lit[2] = decode( decode( "" ) );
        lit[3] = decode( decode( "" ) );
        lit[4] = decode( decode( "" ) );
        lit[5] = decode( decode( "" ) );
        lit[6] = decode( decode( "" ) );
        lit[7] = decode( decode( "" ) );
        lit[8] = decode( decode( "" ) );
    }
    // Decoding of the encoded string constants
    private static char[] decode(String p) {
        char[] chars = p.toCharArray();
        int n = chars.length;
        if (n == 1) {
            chars[0] ^= (char) 0x4f;
        }
        return chars;
    }
    private static String decode(char[] chars) {
        int n;
        for (int i = 0, n2 = n = chars.length; i < n2; n2 = n) {
            int n3 = i;
            char[] cArray = chars;
            cArray[n3] = (char) (cArray[n3] ^ (i % 5 == 0 ? '\f' : (i % 5 == 1 ? '\u0004' : (i % 5 == 2 ? 'p' : (i % 5 == 3 ? 's' : 79)))));
            ++i;
        }
        return new String(chars).intern();
    }
}
