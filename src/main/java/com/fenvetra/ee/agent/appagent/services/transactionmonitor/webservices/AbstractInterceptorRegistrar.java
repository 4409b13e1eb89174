package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the web-service registrars that bind their interceptors once, when the monitor starts.
 */
public abstract class AbstractInterceptorRegistrar {
    protected final AgentContext context;

    protected AbstractInterceptorRegistrar(AgentContext context) {
        this.context = context;
    }

    public AgentContext getContext() {
        return context;
    }

    /** Registers the named classes with the engine as classes of interest, so that they are instrumented as they load. */
    protected void registerRule(String... classNames) {
        for (String className : classNames) {
            context.getClassMatchRegistry().register(new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, className)));
        }
    }

    protected void addCallNames(String... classNames) {
        registerRule(classNames);
    }

    protected abstract Logger getLogger();
}
