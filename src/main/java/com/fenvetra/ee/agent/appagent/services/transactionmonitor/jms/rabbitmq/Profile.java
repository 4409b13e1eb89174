package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.net.InetAddress;

/**
 * Reads the broker's address from a RabbitMQ client connection.
 */
class Profile {

    /** The IP address of the broker that the connection is open to, or null when it cannot be read. */
    static String getHost(Object connection) {
        if (connection == null) {
            return null;
        }
        try {
            Object address = ReflectionUtil.invokeMethod(connection, "getAddress");
            return address instanceof InetAddress ? ((InetAddress) address).getHostAddress() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
