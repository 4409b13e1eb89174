package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The socket reads and writes that a transaction made: their count, time and bytes.
 */
public interface SocketMetrics {

    boolean hasSocketMetrics();

    long getSocketReadCount();

    long getSocketReadTime();

    long getSocketReadBytes();

    long getSocketWriteCount();

    long getSocketWriteTime();

    long getSocketWriteBytes();
}
