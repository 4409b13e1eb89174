package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

/**
 * Tags the RabbitMQ object behind an intercepted call (a channel or a connection) with the request
 * context of the current thread.
 */
interface PropertiesDispatcher {

    void dispatch(Object target) throws Exception;

    /** The channel or connection that the object holds, or null when it holds none. */
    Object resolveTarget(Object holder) throws Exception;
}
