package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;

/**
 * The exit call of a web-service client call while its interceptor runs: it keeps what the
 * interceptor read of the called service.
 */
public class EUMContext extends ExitCall {
    private CallContext callContext;

    public EUMContext(Object interceptor) {
        super(interceptor);
    }

    public CallContext getCallContext() {
        return callContext;
    }

    public void setCallContext(CallContext callContext) {
        this.callContext = callContext;
    }
}
