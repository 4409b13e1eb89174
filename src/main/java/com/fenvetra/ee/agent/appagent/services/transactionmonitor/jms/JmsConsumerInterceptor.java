package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * Writes the correlation header into the message of a JMS send or publish that names its destination first and
 * the message second.
 */
public class JmsConsumerInterceptor extends Settings {

    @Override
    protected int getMessageIndex() {
        return 1;
    }
}
