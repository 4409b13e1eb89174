package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Installs the bindings of one {@link InterceptorRegistry} in a session of its own.
 */
public class MatchPointRegistrar {
    private final Logger logger;
    private final InstrumentationSession session;
    private final InterceptorRegistry registry;

    public MatchPointRegistrar(Logger logger, AgentContext context, InterceptorRegistry registry) {
        this.logger = logger;
        this.session = new InstrumentationSession(logger, context);
        this.registry = registry;
    }

    /** Puts the registry's bindings in force, in place of those this registrar installed before. */
    public void register() {
        session.clear();
        for (InterceptorBinding binding : registry.getBindings()) {
            session.add(binding);
        }
        try {
            session.commit();
        } catch (InstrumentationException e) {
            e.log(logger, registry.getName());
        }
    }

    public void start() {
        register();
    }
}
