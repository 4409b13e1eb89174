package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertNotSame;

/**
 * The periodic cleanup drops the end-to-end latency entry of an async transaction once its latency is
 * taken and the entry is older than the stale timeout (60 s), though younger than the session
 * timeout (300 s); the next lookup then makes a new entry.
 */
public class AsyncTransactionConfigServiceTest {

    @Test
    public void takenLatencyEntryPastTheStaleTimeoutIsDropped() {
        IConfigurationChannel channel = (IConfigurationChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {IConfigurationChannel.class},
                (proxy, method, args) -> "getSkewHandler".equals(method.getName()) ? (SkewHandler) time -> time : null);
        AsyncTransactionConfigService service = new AsyncTransactionConfigService(channel);
        TransactionContext4 transaction = new TransactionContext4(null, Thread.currentThread());
        transaction.setStartTimestamp(System.currentTimeMillis() - 120000L);
        EndToEndLatencyCollector entry = service.getOrCreateEntry(transaction);
        entry.tryAcquire();
        service.run();
        assertNotSame(entry, service.getOrCreateEntry(transaction));
    }
}
