/*
 * Binds PlayEntryPointHandler to a ServletRuleSet built with 1, inside an instrumentation session
 * of its own, in two calls. init opens the session and adds the binding, and register commits it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The deprecated Play servlet rules ({@link ServletRuleSet}): the Play request, found by its
 * servlet-style method, starts its transaction through {@link PlayEntryPointHandler}.
 */
@Deprecated
class PlayServletRules {

    private final InstrumentationSession session;

    PlayServletRules(Logger logger, AgentContext context) {
        this.session = new InstrumentationSession(logger, context);
    }

    /**
     * Must run before register, because the commit puts in force what was added after begin.
     */
    void init() {
        session.begin();
        session.add(new InterceptorBinding(new ServletRuleSet(1), PlayEntryPointHandler.class));
    }

    /**
     * A failed commit is logged under this class's simple name and not rethrown, so the caller
     * carries on.
     */
    void register(Logger logger) {
        try {
            session.commit();
        } catch (InstrumentationException e) {
            e.log(logger, PlayServletRules.class.getSimpleName());
        }
    }
}
