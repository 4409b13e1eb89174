package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

/**
 * Constants of the JAX-RS naming template parser.
 */
public final class JaxRsConfiguration {
    private JaxRsConfiguration() {
    }

    /** Where the parser stands in a template: in literal text, in a parameter name, or in its getter chain. */
    public enum ParserState {
        TEXT, PARAM, GETTER_CHAIN
    }
}
