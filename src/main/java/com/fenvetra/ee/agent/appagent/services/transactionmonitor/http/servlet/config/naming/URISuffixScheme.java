package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/**
 * What a servlet rule appends to the request URI to name its transaction.
 */
public enum URISuffixScheme {
    /** The value of a request parameter. */
    PARAM_VALUE
}
