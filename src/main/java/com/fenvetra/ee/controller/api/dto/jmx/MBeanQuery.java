/*
 * Selects MBeans by domain and name pattern, optionally narrowed by attribute conditions that are
 * joined by a logical operator, and names the attributes whose values should be trended.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

/** A query for MBeans by domain, pattern and attribute expressions. */
public class MBeanQuery implements ITransientOperationParameters {
    /**
     * AttributesToTrend and queryExpressions have getters but no setters here, so both stay null
     * unless they are filled in some other way.
     */
    private String[] attributesToTrend;
    private String domain;
    private String mbeanPattern;
    private QueryExpression[] queryExpressions;
    /**
     * Kept as a plain string; nothing in this class checks its value.
     */
    private String queryLogicalOperator;

    public String[] getAttributesToTrend() {
        return attributesToTrend;
    }

    public String getDomain() {
        return domain;
    }

    public String getMbeanPattern() {
        return mbeanPattern;
    }

    public QueryExpression[] getQueryExpressions() {
        return queryExpressions;
    }

    public String getQueryLogicalOperator() {
        return queryLogicalOperator;
    }

    public void setQueryLogicalOperator(String queryLogicalOperator) {
        this.queryLogicalOperator = queryLogicalOperator;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setMbeanPattern(String mbeanPattern) {
        this.mbeanPattern = mbeanPattern;
    }
}
