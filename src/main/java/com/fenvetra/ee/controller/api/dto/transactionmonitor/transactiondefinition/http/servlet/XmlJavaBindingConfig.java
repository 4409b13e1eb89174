package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

/** How a servlet rule names a transaction from an XML-bound request object: its class and getter chains. */
public class XmlJavaBindingConfig {
    private String bindingClassName;
    private String[] chainedGetter;

    public String getBindingClassName() {
        return bindingClassName;
    }

    public String[] getChainedGetter() {
        return chainedGetter;
    }
}
