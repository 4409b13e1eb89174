package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * Constants shared by the JMS reflection helpers: the parameter types of the property getters and
 * setters, and the accessors that lead from a provider's message wrapper to the producer or
 * consumer it came through (tried in order; none is known in this build, so the context falls back
 * to the message itself).
 */
class JmsHelperBase {
    static final Class<?>[] STRING_ARG_TYPES = new Class<?>[] { String.class };
    static final Class<?>[] TWO_STRING_ARG_TYPES = new Class<?>[] { String.class, String.class };
    static final String[] ACCESSOR_NAMES = new String[0];
}
