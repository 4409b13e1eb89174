package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/**
 * The data of an HTTP request that an Apache HttpCore NIO server dispatches: the thread keeps it
 * apart from the data of its servlet request.
 */
public class NioHttpRequestTransaction extends HttpRequestData {
}
