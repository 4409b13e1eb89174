package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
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
