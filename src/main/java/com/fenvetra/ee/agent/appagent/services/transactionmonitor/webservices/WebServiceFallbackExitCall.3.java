package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class WebServiceFallbackExitCall extends
		WebServiceExitCall {

	/*
	 * ---------------- Encrypted strings -----------------
	 */
    private static final String fallbackName;
	static {
		char[] s = "".toCharArray();
		for (int i = 0, ii = s.length; i < ii; i++) {
			char key = 0;  
			switch(i%5){
				case 0: key = 107;
				break;
				
				case 1: key = 71;
				break;
				
				case 2: key = 66;
				break;
				
				case 3: key = 73;
				break;
				
				default:
					key = 12;
			}
			s[i] ^= key;
		}
		fallbackName = (new String(s)).intern();
	}

	public WebServiceFallbackExitCall(MethodExecutionEnvironment calledMEE, CallContext callContext) {
		super(calledMEE, callContext);
	}

	@Override
	protected String getFallbackName() {
		return fallbackName;
	}
}
