package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Records each read from a socket input stream or socket channel as a receive.
 */
public class SocketReadInterceptor extends BaseInterceptor {

    protected boolean isSend() {
        return false;
    }
}
