package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The message that an entry point processes: the object that received it and the arguments it came with.
 */
public class MessageFrame {
    private final Object receiver;
    private final Object[] arguments;

    public MessageFrame(Object receiver, Object[] arguments) {
        this.receiver = receiver;
        this.arguments = arguments;
    }
}
