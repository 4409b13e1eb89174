package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

/**
 * The servlet entry taken at a filter: the filter's request and response are its first two
 * arguments, as they are the servlet's.
 */
public class ServletFilterInterceptor extends ServletInterceptor {
}
