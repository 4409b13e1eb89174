/*
 * Checks that a network transaction built from a socket records both ends of a loopback
 * connection, and that flushing the buffer empties it without touching a collection taken earlier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NetworkTransactionTest {

    @Test
    public void socketTransactionRecordsBothEndsOfALoopbackConnection() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the one
        // client; try-with-resources closes all three sockets.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, server.getLocalPort());
             Socket accepted = server.accept()) {
            NetworkTransaction tx = NetworkTransaction.fromSocket("send", client, "Client");

            assertEquals(client.getLocalPort(), tx.getLocalPort());
            assertEquals(server.getLocalPort(), tx.getRemotePort());
            // Only the part from the slash on is compared, leaving whatever precedes it free.
            assertTrue(tx.getRemoteAddress().endsWith("/" + accepted.getLocalAddress().getHostAddress()));
        }
    }

    @Test
    public void flushDropsRecordedTransactionsButNotCopiesAlreadyHandedOut() {
        NetworkBuffer buffer = new NetworkBuffer();
        buffer.add(new NetworkTransaction("send", "/127.0.0.1", 1, "/127.0.0.1", 2, "A"));
        Collection<NetworkTransaction> seen = buffer.getTransactions();

        buffer.flush();

        assertTrue(buffer.getTransactions().isEmpty());
        assertEquals(1, seen.size());
    }
}
