/*
 * Gives each thread its own 256-byte array, created on first get and then reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

/**
 * Each thread's reusable read buffer.
 */
final class ByteBufferThreadLocal extends ThreadLocal<byte[]> {

    @Override
    protected byte[] initialValue() {
        return new byte[256];
    }
}
