package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * Ends the page of a service method (the footer after the header) when the method ends, through its response writer:
 * the page writer's end interceptor bound to a service method.
 */
public class EumFooterInterceptor extends EumBodyEndInterceptor {
}
