package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * Marks the JMS, MQ and RabbitMQ monitoring modules.
 */
public interface JmsModule {
}
