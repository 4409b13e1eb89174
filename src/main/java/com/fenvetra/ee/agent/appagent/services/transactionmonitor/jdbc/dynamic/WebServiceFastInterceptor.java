package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;

/**
 * The method selector of the statement discovery rules: the methods that its selector selects;
 * every method when it has none.
 */
class WebServiceFastInterceptor extends MethodSelector {

    private final MethodSelector selector;

    WebServiceFastInterceptor(MethodSelector selector) {
        this.selector = selector;
    }

    public boolean matches(ClassEvent event, CallInfo callInfo) {
        return selector == null || selector.matches(event, callInfo);
    }
}
