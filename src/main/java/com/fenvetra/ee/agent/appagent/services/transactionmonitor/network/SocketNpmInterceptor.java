package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Network performance capture on sockets: records each intercepted socket call as a send.
 */
public class SocketNpmInterceptor extends BaseInterceptor {

    protected boolean isSend() {
        return true;
    }
}
