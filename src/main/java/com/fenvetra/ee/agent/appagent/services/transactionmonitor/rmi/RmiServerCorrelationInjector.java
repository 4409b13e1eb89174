/*
 * Server-side counterpart of the client injector, writing a correlation header into the map held
 * by the first intercepted argument. If that map is missing, it creates one and installs it
 * through a setter. Classes whose reflection failed once are remembered in a static,
 * identity-keyed cache and skipped on every later call. onMethodBegin takes the same
 * correlation-only shortcut as the client injector. Exit-point lookup and recording throw
 * UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class RmiServerCorrelationInjector extends AbstractExitCallInterceptor
{
    static Logger logger;

    private static final String name, description;
    /**
     * Shared by all instances and threads. Class keys are compared by identity, and only the
     * presence of a key matters, not its value.
     */
    private static final Map<Class, Object> classCache = new ReferenceCache<Class, Object>(
            ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);

    /**
     * Positional texts: 8 is the map field, 3 the setter, 2 the header key, 7 the debug prefix, 1,
     * 5 and 4 the info message, 6 the error prefix and 0 the unsupported-operation message.
     */
    private static final String strings[];

    static 
    {
    	name = decodeText(encodeChars(""));
    	description =  decodeText(encodeChars(""));
    	
        strings = new String[9];
        strings[0] = decodeText(encodeChars(""));
        strings[1] = decodeText(encodeChars(""));
        strings[2] = decodeText(encodeChars(""));
        strings[3] = decodeText(encodeChars(""));
        strings[4] = decodeText(encodeChars(""));
        strings[5] = decodeText(encodeChars(""));
        strings[6] = decodeText(encodeChars(""));
        strings[7] = decodeText(encodeChars(""));
        strings[8] = decodeText(encodeChars(""));

        logger = Logger.getLogger(decodeText(encodeChars("")));
    }
    
    @Override
    public void onMethodBegin(MethodExecutionEnvironment env)
    {
        // with a correlation manager present, only the correlation header is added
        if (TransactionMonitorAgentService.getTransactionMonitor().isCorrelationOnlyMode())
        {
            // A null context makes startSnapshot use the default correlation header.
            startSnapshot(env, null);
        	// With flowFlag set, the base interceptor runs as well, after the header has been
        	// written.
        	if(!AgentFlags.flowFlag)
    			return;
        }
        super.onMethodBegin(env);
    }

    @Override
    protected boolean isTrackingEnabled()
    {
        return false;
    }

    @Override
    protected boolean shouldResolveEntry()
    {
        return false;
    }

    @Override
    protected ExitCallMatch getExitPointEntry(MethodExecutionEnvironment env, ExecutionContext txCtx)
    {
        throw new UnsupportedOperationException(strings[0]);
    }

    @Override
    protected boolean isSnapshotEligible()
    {
        return true;
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment env, TransactionContext4 txCtx)
    {
        // These lines sit outside the try, so a missing or null first argument throws straight out
        // of startSnapshot instead of being logged.
        Object[] paramValues = env.getParamValues();
        Object invocationObj = paramValues[0];
        Class invocationClazz = invocationObj.getClass();
        // classes that failed reflection before are cached and skipped
        if(classCache.containsKey(invocationClazz))
        {
            return;
        }

        try
        {
            // read the existing correlation map, if any
        	String mapFieldName = strings[8];
            @SuppressWarnings("unchecked")
            Map<String, String> correlationMap = (Map<String, String>) ReflectionUtil.getFieldValue(invocationObj,
            		mapFieldName);
            
            // The new map is installed before the header is added, so the header lands in the map
            // the invocation object now holds.
            if (correlationMap == null)
            {
                // create map
                correlationMap = new HashMap<String, String>();
                // install the new map through its setter
                String mapSetterMethodName = strings[3];
                ReflectionUtil.invokeMethod(invocationObj, mapSetterMethodName, ReflectionFlags.setterSignature,
                        new Object[] { correlationMap });
            }

            // get correlationId string from transactionContext
            String correlationId = txCtx != null ? CorrelationHelper.buildCorrelationHeader(txCtx, txCtx.getExitCall()) : CorrelationHelper
                    .createDefaultCorrelationHeader();

            // put correlation string in map
            String correlationKey = strings[2];
            // A direct put on the map; under the Map contract, an existing value under the same
            // key is replaced.
            correlationMap.put(correlationKey, correlationId);

            if (logger.isDebugEnabled())
            {
                logger.debug(strings[7]+ correlationId + "");
            }
        }
        catch (ReflectionException2 e)
        {
            // remember that we hit the bad class
            classCache.put(invocationClazz, name);
            // log instrumentation problem
            if (!e.isReported())
            {
                logger.info(strings[1]+ invocationClazz.getName() + strings[5]+ invocationClazz.getName() 
                		+ strings[4] + e);
            }
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[1]+ invocationClazz.getName(), e);
            }
        }
        catch (Exception e)
        {
            // Logged with the environment and swallowed, so the intercepted call is not affected.
            logger.error(strings[6]+ env, e);
        }
    }
    
    @Override
    protected void recordExitCall(MethodExecutionEnvironment env, SnapshotExitCall snapshotExitCall)
    {
        throw new UnsupportedOperationException(strings[0]);
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.RMI;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }
    
    /**
     * Copies the text into a new array and XORs its character with 64 only when it is exactly one
     * character long; other lengths come back unchanged.
     */
    private static char[] encodeChars(String original) 
	{
	    char[] cs = original.toCharArray();
	    int size = cs.length;
	    if (size == 1) 
	    {
	    	cs[0] ^= 64;
	    }
	    return cs;
	}
    
    // reverses the XOR string encoding
    private static String decodeText(char[] cs)
    {
        int size = cs.length;
        char[] xCs = cs;
        int index = 0;
        while (index < (size = xCs.length)) {
        	int wtf = xCs[index];
        	int key;
            switch (index % 5) {
            case 0:
            	key = 64;
            	break;
            case 1:
            	key = 27;
            	break;
            case 2:
            	key = 24;
            	break;
            case 3:
            	key = 13;
            	break;
            default:
            	key = 64;
            }
            xCs[index] = (char) (wtf ^ key);
            index++;
        }
        return new String(xCs).intern();
    }
    
}
