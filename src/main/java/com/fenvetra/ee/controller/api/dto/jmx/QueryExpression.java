package com.fenvetra.ee.controller.api.dto.jmx;

/** TODO */
public class QueryExpression {
    private int name;
    private String queryExpressionType;
    private String vaue;

    public int getName() {
        return name;
    }

    public String getQueryExpressionType() {
        return queryExpressionType;
    }

    public String getVaue() {
        return vaue;
    }
}
