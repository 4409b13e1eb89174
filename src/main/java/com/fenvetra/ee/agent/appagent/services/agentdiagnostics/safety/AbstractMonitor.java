package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A monitor of the instrumented methods: it finds a method's bindings by the site id that the
 * interceptors receive, and keeps the method patterns that its checks registered.
 */
abstract class AbstractMonitor {

    private final PatternRegistry patternRegistry = new PatternRegistry();

    protected ProbeSet getProbeSet(int methodId) {
        return TransactionMonitorAgentService.getTransactionMonitor().getServiceContext().getService(BciEngineService.class)
                .getSite(methodId);
    }

    protected PatternRegistry getPatternRegistry() {
        return patternRegistry;
    }

    public abstract void initialize();

    public abstract void startup();

    public abstract void shutdown();

    /** The registered patterns. */
    static class PatternRegistry {

        private final Set<Object> patterns = new CopyOnWriteArraySet<Object>();

        void register(List<?> added) {
            patterns.addAll(added);
        }
    }
}
