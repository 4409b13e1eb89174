package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;

/**
 * Lets through the methods that its selector selects; every method when it has none.
 */
class InterceptorFilter extends BaseInterceptor {

    private final BaseInterceptor selector;

    InterceptorFilter(BaseInterceptor selector) {
        this.selector = selector;
    }

    public boolean isInstrumentable(MethodDescriptor methodDescriptor) {
        return selector == null || selector.isInstrumentable(methodDescriptor);
    }
}
