/*
 * Acts as a POJO entry point that lets a transaction start only for calls matching a receiver
 * rule. isTransactionEnabled finds the rule for the invoked method and takes the argument at the
 * rule's parameter index. It turns that argument into a string with ParamRecorder, applies the
 * string as a correlation header on the transaction monitor, and only then defers to the
 * superclass. No rule, an index out of range, a null argument, a null recorded value or any
 * throwable makes it return false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomReceiverInterceptor extends AbstractPojoEntryPoint {
    private static final String description;
    
    private static final String name;

    private static final String[] strings;

    /**
     * Taken from the ordinal of this class's entry in the Id enum, so the value follows that
     * enum's declaration order.
     */
    private static final int interceptorId;

    private static final Logger log;

    public CustomReceiverInterceptor() {
    }

    public int getInterceptorId() {
        return interceptorId;
    }
    
    /**
     * Looks up the receiver rule for the invoked method and records the value of the
     * configured parameter before continuing with the superclass handling.
     */
    @Override
    protected boolean isTransactionEnabled(TransactionContext4 ctx, int methodTxConfigId, boolean async) {
    	boolean doDebug = log.isDebugEnabled();
    	boolean doTrace = log.isTraceEnabled();
    	
    	// The cast sits outside the try block, so a context of any other type throws
    	// ClassCastException to the caller instead of returning false.
    	MethodExecutionEnvironment env = ((MethodInvocationContext) ctx).getExecutionEnvironment();
    	
    	if (doTrace) {
    		log.trace(strings[3] + env);
    	}
    	
		ReceiverRule rule = ReceiverRuleMatcher.findMatchingRule(env);
    	if (rule != null) {
	    	if (doDebug) {
	    		log.debug(strings[2] + rule);
	    	}
	    	
	    	try {
	        	// The index is stored as text, and a non-numeric value throws
	        	// NumberFormatException, which the catch below turns into false. Example: "2" with
	        	// three arguments reads the third one, while with two arguments the check below
	        	// returns false. A negative index passes that check and throws on the array
	        	// access, also ending in false.
	        	int idx = Integer.parseInt(rule.getParamIndex());
	        	if (!(env.getParamValues().length > idx)) {
	        		return false;
	        	}
	    		Object val = env.getParamValues()[idx];
	        	if (doTrace) {
	        		log.trace(strings[0] + val);
	        	}
	        	if (val == null) {
	        		return false;
	        	}
	        	
	        	String recorded = ParamRecorder.recordValue(val);
	        	if (doTrace) {
	        		log.trace(strings[1] + recorded);
	        	}
	        	if (recorded == null) {
	        		return false;
	        	}
	    		
	        	TransactionMonitor tms = TransactionMonitorAgentService.getTransactionMonitor();
	        	// The header is applied before the superclass call, so it is applied whenever a
	        	// value was recorded, whatever the superclass then returns.
	        	tms.applyCorrelationHeader(recorded);
	        	
	        	// and here we call the superclass method to continue applying our stuff
	    		return super.isTransactionEnabled(ctx, methodTxConfigId, async);
	    	}
	    	catch (Throwable e) {
	    		log.warn(strings[4], e);
	    		return false;
	    	}
    	}
    	else {
    		return false;
    	}
    }

    public String getName() {
        return name;
    }
    
    public String getDescription() {
    	return description;
    }

    private static String fromXorChars(char[] cArr) {
        int len = cArr.length;
        for (int i = 0; i < len; i++) {
            // XORs each char in place with a key chosen by its index modulo 5, then interns the
            // result.
            cArr[i] = (char) (cArr[i] ^ (i % 5 == 0 ? 16 : i % 5 == 1 ? 122
                    : i % 5 == 2 ? 30 : i % 5 == 3 ? 86 : 46));
        }
        return (new String(cArr)).intern();
    }

    private static char[] toXorChars(String str) {
        char[] cArr = str.toCharArray();
        // A one-char input gets an extra XOR with 46 before fromXorChars applies the index-0 key;
        // longer inputs are returned as they are.
        if (cArr.length == 1) {
            cArr[0] = (char) (cArr[0] ^ 46);
        }
        return cArr;
    }

    static {
        // Set first at class load, before the strings and the logger.
        interceptorId = Id.CustomReceiverInterceptor
                .ordinal();
        description = 
        	fromXorChars(toXorChars(""));
        
        name = 
        	fromXorChars(toXorChars(""));

        strings = new String[] { 
        		fromXorChars(toXorChars("")), 
        		fromXorChars(toXorChars("")),
        		fromXorChars(toXorChars("")),
        		fromXorChars(toXorChars("")),
        		fromXorChars(toXorChars("")) }; 

        log = Logger.getLogger(fromXorChars(toXorChars("")));
    }
}
