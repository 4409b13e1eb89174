package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

/**
 * A JAX-RS naming template that cannot be parsed.
 */
public class JaxRsTemplateException extends Exception {
    public JaxRsTemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}
