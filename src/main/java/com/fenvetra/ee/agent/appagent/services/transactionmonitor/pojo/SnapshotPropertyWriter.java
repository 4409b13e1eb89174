package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/*
 * Writes a property read by reflection from the property owner into the SnapshotRequest
 * of the transaction's kick-off context.
 */
class SnapshotPropertyWriter
{
	private static final String[] STRINGS = {
    		decode(""),
    		decode(""),
    		decode(""),
    		decode(""),
    		decode(""),
    		decode("")
    	};
    
    /**
     * Reads one property value from the owner given by the {@link TransactionContext3} and writes it
     * to the snapshot request of the {@link TransactionContext2}.
     */
    static void recordAttribute(TransactionContext2 transactionContext, Logger log,
                                           TransactionContext3 propertyInfo)
    {
        if (propertyInfo == null)
        {
            log.debug(STRINGS[0]);
            return;
        }
        Object propertyOwner = propertyInfo.getOwner();
        TransactionContext4 transactionKickOffContext =
                transactionContext.getTransaction();
        if (propertyOwner == null)
        {
            log.debug(STRINGS[2]);
        }
        else if (transactionKickOffContext == null)
        {
            log.debug(STRINGS[3]);
        }
        else
        {
            SnapshotRequest snapshotRequest = transactionKickOffContext.getSnapshotRequest();
            try
            {
                String propertyValueAsString = (String) ReflectionUtil.getValue(propertyOwner, STRINGS[1]);
                snapshotRequest.addProperty(STRINGS[5], propertyValueAsString);
            }
            catch (ReflectionException2 e)
            {
                if (!e.isSuppressed())
                {
                    log.error(STRINGS[4], e);
                }
            }
        }
    }

    /**
     * Decodes string constants.
     */
    private static String decode( String from )
    {
        final StringBuilder to = new StringBuilder();
        final char[] chars = from.toCharArray();

        for ( int i = 0, length = chars.length; i < length; i++ )
        {
            to.append( ( char ) ( chars[ i ] ^ "bEO}\u0007".toCharArray()[ i % 5 ] ) );
        }

        return to.toString().intern();
    }
}
