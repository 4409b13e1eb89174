package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The Mule correlation rules of the servlet monitor: a session of bindings, opened when the monitor
 * attaches and applied with the monitor's other rules.
 */
public class MuleCorrelationRuleConfigurator {
    private static final Logger LOG = Logger.getLogger(MuleCorrelationRuleConfigurator.class);
    private final InstrumentationSession session;

    public MuleCorrelationRuleConfigurator(AgentContext context) {
        this.session = new InstrumentationSession(LOG, context);
    }

    public void initialize() {
        session.begin();
    }

    public void apply() {
        session.apply();
    }
}
