/*
 * Holds one attribute condition with a name, an expression type and a value; it is read-only
 * through this class.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

/** A condition on an MBean attribute. */
public class QueryExpression {
    private String name;
    private String queryExpressionType;
    private String vaue;

    public String getName() {
        return name;
    }

    public String getQueryExpressionType() {
        return queryExpressionType;
    }

    /**
     * Returns the vaue field, which no method in this class sets.
     */
    public String getVaue() {
        return vaue;
    }
}
