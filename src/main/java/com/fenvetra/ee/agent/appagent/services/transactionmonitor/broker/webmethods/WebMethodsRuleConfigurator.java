package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The webMethods broker rules of the servlet monitor: registers the broker entry and exit
 * interceptors by class name and applies the session of broker bindings while the broker
 * instrumentation is enabled ({@link ServiceConfigListener}).
 */
public class WebMethodsRuleConfigurator {
    private final Logger logger;
    private final InstrumentationSession session;

    public WebMethodsRuleConfigurator(Logger logger, AgentContext context) {
        this.logger = logger;
        this.session = new InstrumentationSession(logger, context);
    }

    public void initialize() {
        InterceptorClassRegistryBoot.bindClass(WebMethodsBrokerEntryInterceptor.class.getName(), WebMethodsBrokerEntryInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(WebMethodsBrokerExitInterceptor.class.getName(), WebMethodsBrokerExitInterceptor.class);
    }

    public void apply() {
        if (!ServiceConfigListener.getInstance().isEnabled()) {
            return;
        }
        try {
            session.apply();
        } catch (InstrumentationException ex) {
            ex.log(logger, getClass().getSimpleName());
        }
    }
}
