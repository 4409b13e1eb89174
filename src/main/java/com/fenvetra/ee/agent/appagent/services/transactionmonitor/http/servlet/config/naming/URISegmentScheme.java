package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/**
 * Which segments of a request path name a transaction.
 */
public enum URISegmentScheme {
    /** The first segments of the path, as many as the segment count says. */
    FIRST_N_SEGMENTS
}
