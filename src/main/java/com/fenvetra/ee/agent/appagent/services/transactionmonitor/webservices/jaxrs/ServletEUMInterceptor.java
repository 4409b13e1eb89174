/*
 * Makes a servlet-dispatched JAX-RS resource call a WEB_SERVICE entry point by handing setup to
 * the JaxRsEndpointInfo component that the transaction context holds. It records each called
 * backend with the snapshot service as a web-service call. JaxRsServiceListener reuses all of this
 * and changes only which component createEntryPoint looks up.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceEntryPointHandler;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Entry of a JAX-RS resource call dispatched from a servlet container: the call becomes a
 * web-service entry point, named from its resource path.
 */
public class ServletEUMInterceptor extends AbstractTransactionInterceptor {

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.WEB_SERVICE;
    }

    @Override
    protected TransactionContext4 createEntryPoint(TransactionContext2 context, Object invoked, String className, String methodName, Object[] params, int curOp) {
        // The context supplies the component, and its setup receives the intercepted object, class
        // name, method name and arguments and returns the entry-point context.
        return ((JaxRsEndpointInfo) context.getComponent(JaxRsEndpointInfo.class)).setup(context, invoked, className, methodName, params);
    }

    @Override
    protected void propagateSnapshotState(TransactionContext2 context, String calledBackendName, TransactionContext4 exitState) {
        // Registers the backend under the WEB_SERVICE call type, labelled with the handler's name
        // prefix followed by the backend name.
        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService()
                .registerMethodCallType(calledBackendName, CallType.WEB_SERVICE, WebServiceEntryPointHandler.NAME_PREFIX + calledBackendName);
    }

    /**
     * Uses the runtime class, so a subclass such as JaxRsServiceListener reports its own simple
     * name.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Same as getName but with the fully qualified name of the runtime class.
     */
    public String getDescription() {
        return getClass().getName();
    }
}
