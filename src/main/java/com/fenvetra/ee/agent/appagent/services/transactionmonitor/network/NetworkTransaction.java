/*
 * Holds an immutable record of one connection, built either from a Socket or from a pair of socket
 * addresses, with the addresses kept as text.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One network connection seen by the agent: its kind, both ends and the class that owns it.
 */
public class NetworkTransaction {
    private final String type;
    private final String localAddress;
    private final int localPort;
    private final String remoteAddress;
    private final int remotePort;
    private final String descriptor;

    public NetworkTransaction(String type, String localAddress, int localPort, String remoteAddress, int remotePort, String descriptor) {
        this.type = type;
        this.localAddress = localAddress;
        this.localPort = localPort;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.descriptor = descriptor;
    }

    /**
     * The socket must not be null; for an unconnected socket the JDK reports a null remote address
     * and port 0.
     */
    public static NetworkTransaction fromSocket(String type, Socket socket, String descriptor) {
        return new NetworkTransaction(type, toString(socket.getLocalAddress()), socket.getLocalPort(),
                toString(socket.getInetAddress()), socket.getPort(), descriptor);
    }

    /**
     * A missing end gives a null address and port 0; an unresolved address also gives a null
     * address text.
     */
    public static NetworkTransaction fromAddresses(String type, InetSocketAddress local, InetSocketAddress remote, String descriptor) {
        return new NetworkTransaction(type, local == null ? null : toString(local.getAddress()), local == null ? 0 : local.getPort(),
                remote == null ? null : toString(remote.getAddress()), remote == null ? 0 : remote.getPort(), descriptor);
    }

    private static String toString(InetAddress address) {
        return address == null ? null : address.toString();
    }

    public String getType() {
        return type;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public String toString() {
        return type + " " + localAddress + ":" + localPort + " -> " + remoteAddress + ":" + remotePort + " " + descriptor;
    }
}
