package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractInstrumentationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;

/**
 * The class filter of the message-listener rule: of the listener hierarchy it takes the classes whose callback
 * runs, not the interfaces that only declare it.
 */
public class JmsInterceptorCallback extends AbstractInstrumentationFilter {

    public boolean matches(ClassEvent event) {
        return !event.isInterface();
    }
}
