/*
 * Specializes CustomExitPointInterceptor for asynchronous custom exits. It reports the
 * CUSTOM_ASYNC exit point type, fixed name and description strings, and an id looked up in
 * FastInterceptorClassRegistry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class CustomAsyncExitInterceptor extends CustomExitPointInterceptor {

    public static final String interceptorName
            = "".intern();
    public static final String interceptorDescription
            = "".intern();


    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    public int getInterceptorId() {
        // The id is fetched from the registry on each call rather than stored here.
        return FastInterceptorClassRegistry.getCustomAsyncExitInterceptorId();
    }
}
