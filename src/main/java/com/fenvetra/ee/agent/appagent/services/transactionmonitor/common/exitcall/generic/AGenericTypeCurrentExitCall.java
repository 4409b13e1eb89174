package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;

/**
 * The running exit call of a generic exit type; each type's subclass carries the values its
 * backend resolver (the class named like it with the resolver suffix) reads to name the backend.
 */
public abstract class AGenericTypeCurrentExitCall extends ExitCall {

    protected AGenericTypeCurrentExitCall(ExitCallInterceptor interceptor) {
        super(interceptor);
    }
}
