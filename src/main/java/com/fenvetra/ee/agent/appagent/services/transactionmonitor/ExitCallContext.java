package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;

/**
 * The exit call of a custom exit point while its interceptor runs: the property that identifies the
 * call is its detail.
 */
public class ExitCallContext extends ExitCall {

    public ExitCallContext(ExitCallInterceptor interceptor) {
        super(interceptor);
    }

    public String getDetail() {
        return getDetailString();
    }

    public void setIdentifyingProperty(String identifyingProperty) {
        setDetail(identifyingProperty);
    }
}
