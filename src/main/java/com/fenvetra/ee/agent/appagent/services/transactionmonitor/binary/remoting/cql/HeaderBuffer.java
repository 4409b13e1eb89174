package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

/**
 * A serialized correlation header: the bytes and how many of them are used.
 */
final class HeaderBuffer {
    final byte[] data;
    int length;

    HeaderBuffer(int capacity) {
        this.data = new byte[capacity];
        this.length = capacity;
    }
}
