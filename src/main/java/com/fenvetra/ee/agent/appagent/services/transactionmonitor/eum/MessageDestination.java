package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;

/**
 * Where an injection binding writes: the controller's injection rule that the binding carries for
 * its interceptor (the writer method, header or footer, at the method's begin or end).
 */
public class MessageDestination implements Interceptor {

    private final EUMInjectionRule injectionRule;

    public MessageDestination(EUMInjectionRule injectionRule) {
        this.injectionRule = injectionRule;
    }

    public String toString() {
        return String.valueOf(injectionRule);
    }
}
