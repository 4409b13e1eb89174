package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * The state that the actor-message interceptor keeps between begin and end: what the POJO entry
 * interceptor it hands on to returned at begin.
 */
class InterceptorState {
    final Object beginState;

    InterceptorState(Object beginState) {
        this.beginState = beginState;
    }
}
