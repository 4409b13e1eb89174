package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** An XPath expression that names a transaction from an XML request body. */
public class XPathExpressionConfig {
    private String expression;
    private boolean optional;

    public String getExpression() {
        return expression;
    }

    public boolean isOptional() {
        return optional;
    }
}
