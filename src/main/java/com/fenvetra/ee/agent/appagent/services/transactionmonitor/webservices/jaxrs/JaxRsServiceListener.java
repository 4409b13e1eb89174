package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;

/**
 * Entry of a JAX-RS resource call whose runtime classes are reached through the resource's own class
 * loader: the call becomes a web-service entry point, named from its resource path.
 */
public class JaxRsServiceListener extends ServletEUMInterceptor {

    @Override
    protected TransactionContext4 createEntryPoint(TransactionContext2 context, Object invoked, String className, String methodName, Object[] params, int curOp) {
        return ((JaxRsEndpointInfo) context.getComponent(ClassLoaderAwareEndpointInfo.class)).setup(context, invoked, className, methodName, params);
    }
}
