package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Records each write to a socket output stream as a send.
 */
public class SocketWriteInterceptor extends BaseInterceptor {

    protected boolean isSend() {
        return true;
    }
}
