package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class XPathExpressionConfig {
    private int expression;
    private boolean optional;

    public int getExpression() {
        return expression;
    }

    public boolean isOptional() {
        return optional;
    }
}
