package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

/**
 * Settings of the socket monitor: the system property that turns it on when the agent config does
 * not, and the classes kept out of its instrumentation (the agent's own socket users run on
 * instrumentation threads, which the recorder skips, so none is listed by default).
 */
public final class SocketConstants {
    public static final String ENABLE_PROPERTY = "agent.network.socket.enabled";

    public static final String[] EXCLUDED_CLASS_NAMES = new String[0];

    private SocketConstants() {
    }
}
