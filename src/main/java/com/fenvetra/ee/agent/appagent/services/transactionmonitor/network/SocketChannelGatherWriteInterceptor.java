package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Records each gathering write to a socket channel as a send.
 */
public class SocketChannelGatherWriteInterceptor extends BaseInterceptor {

    protected boolean isSend() {
        return true;
    }
}
