package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

/**
 * A fixed piece of text in a JAX-RS transaction name.
 */
public class JaxRsLiteralNamePart extends JaxRsNamePart {
    public JaxRsLiteralNamePart(String literal) {
        super(literal);
    }

    @Override
    public void appendTo(JaxRsEndpointInfo endpoint, StringBuilder sb) {
        sb.append(getName());
    }
}
