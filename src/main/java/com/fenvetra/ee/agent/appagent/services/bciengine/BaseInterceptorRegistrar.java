package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the registrars that keep their own session of bindings.
 */
public class BaseInterceptorRegistrar extends InstrumentationSession {

    public BaseInterceptorRegistrar(Logger logger, AgentContext context) {
        super(logger, context);
    }

    public BaseInterceptorRegistrar(Logger logger, AgentContext context, boolean retransformOnCommit) {
        super(logger, context, retransformOnCommit);
    }

    /** Starts the session anew, with every binding it had put in force to be removed at its next commit. */
    public static void resetSession(InstrumentationSession session) {
        session.clear();
    }
}
