package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Records the connection of each output stream that a socket hands out, as a send.
 */
public class GetOutputStreamInterceptor extends BaseInterceptor {

    protected boolean isSend() {
        return true;
    }

    @Override
    protected Object getSocketHolder(Object invokedObject, Object returnValue) {
        return returnValue;
    }
}
