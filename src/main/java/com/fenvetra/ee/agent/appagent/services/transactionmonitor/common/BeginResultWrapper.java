package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A begin state that carries the result of an interceptor's method begin.
 */
public interface BeginResultWrapper {

    public Object getBeginResult();
}
