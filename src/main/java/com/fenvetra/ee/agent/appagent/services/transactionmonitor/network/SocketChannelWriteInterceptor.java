package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Records each write to a socket channel as a send.
 */
public class SocketChannelWriteInterceptor extends BaseInterceptor {

    protected boolean isSend() {
        return true;
    }
}
