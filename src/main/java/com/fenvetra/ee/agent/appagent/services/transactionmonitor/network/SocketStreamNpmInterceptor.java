package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Network performance capture on socket streams: records each intercepted stream call as a receive.
 */
public class SocketStreamNpmInterceptor extends BaseInterceptor {

    protected boolean isSend() {
        return false;
    }
}
