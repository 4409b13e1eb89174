package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * Time sampling: the first transaction of each business transaction in each snapshot interval
 * ({@link SnapshotConfig#intervalMillis}) gets a snapshot. The interval of a business transaction
 * starts with its sampled transaction; the ones not seen for an interval are forgotten.
 */
final class ThreadSnapshotHandler implements SnapshotStrategy {

    private final BoundedMap<Long, Long> lastSnapshotTimes = new BoundedMap<Long, Long>();

    ThreadSnapshotHandler(IConfigurationChannel configChannel, Scheduler scheduler) {
        scheduler.scheduleRepeating(new Runnable() {
            public void run() {
                long oldest = Clock.currentTimeMillis() - SnapshotConfig.intervalMillis;
                lastSnapshotTimes.entrySet().removeIf(e -> e.getValue() < oldest);
            }
        }, 60L, 60L, AgentTimeUnit.SECONDS);
    }

    public SnapshotPolicy getPolicy() {
        return SnapshotPolicy.TIME_SAMPLING;
    }

    public void updateConfigurations(BTConfigurations configurations) {
    }

    public SnapshotConfig2 evaluate(TransactionContext4 context, long btId) {
        long now = Clock.currentTimeMillis();
        synchronized (lastSnapshotTimes) {
            Long last = lastSnapshotTimes.get(btId);
            if (last != null && now - last < SnapshotConfig.intervalMillis) {
                return SnapshotConfig2.defaultInstance;
            }
            lastSnapshotTimes.put(btId, now);
        }
        return new SnapshotConfig2(true, null, SnapshotPolicy.TIME_SAMPLING, null, null);
    }
}
