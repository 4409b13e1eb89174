package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

/**
 * Each thread's argument array for the (bytes, offset, length) reflective call; the offset stays 0.
 */
final class ArgsThreadLocal extends ThreadLocal<Object[]> {

    @Override
    protected Object[] initialValue() {
        return new Object[] {null, Integer.valueOf(0), null};
    }
}
