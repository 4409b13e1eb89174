/*
 * Debug tracer for RMI exit calls that prints two lines to standard output for each recorded call.
 * The first line shows the first intercepted argument and the second the invoked object's class
 * name. When AgentFlags.traceFlag is nonzero, it also increments the shared
 * AgentFlags.traceCounter. Tracking is enabled, but entry resolution, detail collection and
 * snapshots are all switched off. Entry lookup always returns null and startSnapshot throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RmiDebugExitCallTracer extends AbstractExitCallInterceptor
{
	private static Logger logger;
    private static final String name, description;
    static final int maxTraceCount = 777;
    private RmiServiceKey handler = null;

    /**
     * Checked once at construction.
     */
    private boolean debugEnabled = logger.isDebugEnabled();
    
    /**
     * Prefixes for the two printed lines: index 0 for the argument and index 1 for the class name.
     */
    private static final String[] strings;
    
    static
    {
    	description = decodeText(encodeChars(""));
    	name = decodeText(encodeChars(""));
    	
    	strings = new String[2];
    	strings[0] = decodeText(encodeChars(""));
    	strings[1] = decodeText(encodeChars(""));

    	logger = Logger.getLogger(decodeText(encodeChars("")));
    }

    @Override
    protected boolean isTrackingEnabled()
    {
       return true;
    }
    
    @Override
    protected ExitCallMatch getExitPointEntry(MethodExecutionEnvironment env,
            ExecutionContext txCtx)
    {
    	// Returns null for every environment and context, so no exit-point entry is ever matched
    	// here.
    	return null;
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment env, TransactionContext4 txCtx)
    {
        // Paired with isSnapshotEligible returning false; any call here fails immediately.
        throw new UnsupportedOperationException();
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.RMI;
    }

    @Override
    protected void recordExitCall(MethodExecutionEnvironment env, SnapshotExitCall exitCall)
    {
    	// The flag is read once on entry, so the counter decision uses the value seen before
    	// printing.
    	int traceFlag = AgentFlags.traceFlag;
    	
    	// Needs at least one argument; a null argument prints as "null". A null invoked object
    	// makes the next line throw, and nothing here catches it.
    	System.out.println(strings[0]+env.getParamValues()[0]);
    	System.out.println(strings[1]+env.getInvokedObject().getClass().getName());

    	env.getInvokedObject().getClass().getName();
        
        if(traceFlag != 0)
		{
			// The counter advances only while the trace flag is nonzero.
			AgentFlags.traceCounter++;
		}
    }

    @Override
    protected boolean shouldResolveEntry()
    {
        return false;
    }

    @Override
    protected boolean isDetailCollectionEnabled()
    {
        return false;
    }

    @Override
    protected boolean isSnapshotEligible()
    {
        return false;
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
	 * Copies the text into a new array and XORs its character with 21 only when it is exactly one
	 * character long; other lengths come back unchanged.
	 */
	private static char[] encodeChars(String original) 
	{
	    char[] cs = original.toCharArray();
	    int size = cs.length;
	    if (size == 1) 
	    {
	    	cs[0] ^= 21;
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
            	key = 99;
            	break;
            case 1:
            	key = 57;
            	break;
            case 2:
            	key = 18;
            	break;
            case 3:
            	key = 116;
            	break;
            default:
            	key = 21;
            }
            xCs[index] = (char) (wtf ^ key);
            index++;
        }
        return new String(xCs).intern();
    }
	
}
