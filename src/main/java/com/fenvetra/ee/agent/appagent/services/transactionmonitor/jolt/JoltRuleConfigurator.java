package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The Jolt rules of the servlet monitor: a session of bindings applied with the monitor's other rules.
 */
public class JoltRuleConfigurator {
    private final InstrumentationSession session;

    public JoltRuleConfigurator(Logger logger, AgentContext context) {
        this.session = new InstrumentationSession(logger, context);
    }

    public void apply() {
        session.apply();
    }
}
