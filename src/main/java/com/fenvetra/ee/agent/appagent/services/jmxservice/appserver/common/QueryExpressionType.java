package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * How a rule's query expression compares an MBean attribute with its value.
 */
public enum QueryExpressionType {
    /** the attribute matches the value as a wildcard pattern */
    MATCH,
    /** the value occurs anywhere in the attribute */
    ANY_SUBSTRING,
    /** the attribute starts with the value */
    INITIAL_SUBSTRING,
    /** the attribute ends with the value */
    FINAL_SUBSTRING
}
