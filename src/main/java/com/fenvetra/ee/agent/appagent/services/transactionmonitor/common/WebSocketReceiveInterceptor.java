package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointSpec;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PojoEntryPointMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;

public class WebSocketReceiveInterceptor
    extends AbstractPojoEntryPoint {
	private final EntryPointSpec state = new PojoEntryPointMonitor(TransactionMonitorAgentService.getTransactionMonitor());

private static final int INTERCEPTOR_ID;
private static final String NAME;
private static final String DESCRIPTION;
 
public int getInterceptorId() {
	        return INTERCEPTOR_ID;
	    }
	 
	public String getName() {
	        return NAME;
	    }

public String getDescription() {
	        return DESCRIPTION;
	    }
	
	
	static {
		NAME = decode("");
		INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.WebSocketReceiveInterceptor.ordinal();
		DESCRIPTION = decode("");
	}
	
	// Decodes an XOR-encoded string with a repeating five-character key
	private static String decode(String input) {
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ "\"k]u\u000b".charAt(i % 5));
		}
		return new String(chars).intern();
	}
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, 
	        String className, String methodName, Object[] paramValues, 
	        int requestIdentifier) {
	        if (!TransactionMonitorConfig.isEnabled()) { 
	            return null; 
	        }
	        return super.onMethodBeginTracked(
	            invokedObject, className, methodName, paramValues, requestIdentifier);
	    }
	
	@Override
	protected EntryPointSpec getEntryPointSpec() {
		return state;
	}
}
