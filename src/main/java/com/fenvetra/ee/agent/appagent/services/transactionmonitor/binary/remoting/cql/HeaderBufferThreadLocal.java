package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

/**
 * Each thread's reusable correlation header buffer, empty until first use.
 */
final class HeaderBufferThreadLocal extends ThreadLocal<HeaderBuffer> {

    @Override
    protected HeaderBuffer initialValue() {
        return new HeaderBuffer(0);
    }
}
