/*
 * Writes a correlation header into the invocation object of an outgoing RMI call, and never
 * records an exit call of its own. In correlation-only mode, onMethodBegin calls startSnapshot
 * with no transaction context. It then returns, unless AgentFlags.flowFlag is set, in which case
 * it also continues into the base interceptor. startSnapshot reads a map field from the second
 * intercepted argument by reflection and adds the header through a reflectively invoked method on
 * that map. Exit-point lookup and exit-call recording throw UnsupportedOperationException.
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
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class RmiClientCorrelationInjector extends AbstractExitCallInterceptor
{
    static Logger logger;

    /**
     * Reflective field and method names plus this interceptor's name and description, each decoded
     * once in the static block below.
     */
    private static final String name, description, mapFieldName, putMethodName;
    private static final Class<?>[] paramTypes;
    /**
     * Positional texts: 0 is the map key for the header, 4 the debug prefix, 5 and 2 frame the
     * info message, 1 the debug failure prefix, 3 the error prefix and 6 the unsupported-operation
     * message.
     */
    private static final String[] strings;

    static 
    {
    	description = decodeText(encodeChars(""));
    	mapFieldName = decodeText(encodeChars(""));
    	putMethodName = decodeText(encodeChars(""));
    	name = decodeText(encodeChars(""));
    	
    	String[] ss = new String[7];
    	ss[0] = decodeText(encodeChars(""));
    	ss[1] = decodeText(encodeChars(""));
    	ss[2] = decodeText(encodeChars(""));
    	ss[3] = decodeText(encodeChars(""));
    	ss[4] = decodeText(encodeChars(""));
    	ss[5] = decodeText(encodeChars(""));
    	ss[6] = decodeText(encodeChars(""));
    	strings = ss;
    	
    	logger = Logger.getLogger(decodeText(encodeChars("")));
        // Two Object parameters match the erased signature of a two-argument map method such as
        // Map.put, which the reflective lookup needs to find it.
        paramTypes = new Class[] { Object.class, Object.class };
    }
    
    @Override
    public void onMethodBegin(MethodExecutionEnvironment env)
    {
        // with a correlation manager present, only the correlation header is added
        if (TransactionMonitorAgentService.getTransactionMonitor().isCorrelationOnlyMode())
        {
            // A null context makes startSnapshot fall back to the default correlation header.
            startSnapshot(env, null);
            // With flowFlag set, the base interceptor runs as well, after the header has already
            // been injected.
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
        // Paired with shouldResolveEntry returning false; any call here fails immediately.
        throw new UnsupportedOperationException(strings[6]);
    }

    @Override
    protected boolean isSnapshotEligible()
    {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void startSnapshot(MethodExecutionEnvironment env, TransactionContext4 txCtx)
    {
        // set temporary var for logging purposes
        Class<?> invocationClass = null;

        try
        {
            Object[] paramValues = env.getParamValues();
            // Needs at least two arguments; a missing or null second argument raises an exception
            // that the generic handler logs as an error.
            Object invocationObj = paramValues[1];
            invocationClass = invocationObj.getClass();

            // get map
            Map<String, String> sourceMap = (Map<String, String>) ReflectionUtil.getFieldValue(invocationObj, mapFieldName);

            // get correlationId string from transactionContext
            String correlationId = txCtx != null ? CorrelationHelper.buildCorrelationHeader(txCtx, txCtx.getExitCall()) : CorrelationHelper
                    .createDefaultCorrelationHeader();

            // put correlation string in map
            ReflectionUtil.invokeMethod(sourceMap, putMethodName, paramTypes, 
                    new Object[] { strings[0], correlationId });

            if (logger.isDebugEnabled())
            {
                logger.debug(strings[4]+ correlationId + "");
            }
        }
        catch (ReflectionException2 e)
        {
            // Logged at info only if not already reported, and the stack trace goes only to debug.
            // Nothing is rethrown, so the intercepted call continues either way.
            if (!e.isReported())
            {
                logger.info(strings[5] + invocationClass.getName() + strings[2] + e);
            }
            if (logger.isDebugEnabled())
            {
                logger
                        .debug(strings[1] + invocationClass.getName(),
                                e);
            }
        }
        catch (Exception e)
        {
            // Any other failure is logged with the environment and swallowed, so it never reaches
            // the instrumented RMI call.
            logger.error(strings[3]+
                    env, e);
        }
    }
    
    @Override
    protected void recordExitCall(MethodExecutionEnvironment env, SnapshotExitCall snapshotExitCall)
    {
        throw new UnsupportedOperationException(strings[6]);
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
     * Copies the text into a new array and XORs its character with 79 only when it is exactly one
     * character long; other lengths come back unchanged.
     */
    private static char[] encodeChars(String original) 
	{
	    char[] cs = original.toCharArray();
	    int size = cs.length;
	    if (size == 1) 
	    {
	    	cs[0] ^= 79;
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
            	key = 13;
            	break;
            case 1:
            	key = 86;
            	break;
            case 2:
            	key = 6;
            	break;
            case 3:
            	key = 97;
            	break;
            default:
            	key = 79;
            }
            xCs[index] = (char) (wtf ^ key);
            index++;
        }
        return new String(xCs).intern();
    }
    
}
