package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The memory pools that the agent watches (the pools that hold classes), with the binding
 * that their events go to.
 */
public class PoolRegistry {

    /** Share of a pool's maximum above which no more classes should be retransformed. */
    private static final float FULL_THRESHOLD = 0.9f;

    private static final PoolRegistry INSTANCE = new PoolRegistry();

    private final Map<MemoryPoolMXBean, AgentBinding> pools = new ConcurrentHashMap<MemoryPoolMXBean, AgentBinding>();

    public static PoolRegistry getInstance() {
        return INSTANCE;
    }

    public void registerPool(MemoryPoolMXBean pool, AgentBinding eventSink) {
        pools.put(pool, eventSink);
    }

    public boolean isPermGenAvailable() {
        for (MemoryPoolMXBean pool : pools.keySet()) {
            MemoryUsage usage = pool.getUsage();
            if (usage != null && usage.getMax() > 0 && usage.getUsed() >= usage.getMax() * FULL_THRESHOLD) {
                return false;
            }
        }
        return true;
    }
}
