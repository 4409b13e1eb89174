package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Records each read from a socket channel as a receive.
 */
public class SocketChannelReadInterceptor extends BaseInterceptor {

    protected boolean isSend() {
        return false;
    }
}
