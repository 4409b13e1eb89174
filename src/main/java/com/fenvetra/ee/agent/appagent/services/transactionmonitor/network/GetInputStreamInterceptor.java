package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Records the connection of each input stream that a socket hands out, as a receive.
 */
public class GetInputStreamInterceptor extends BaseInterceptor {

    protected boolean isSend() {
        return false;
    }

    @Override
    protected Object getSocketHolder(Object invokedObject, Object returnValue) {
        return returnValue;
    }
}
