/*
 * Answers every demarcation call with null, false or no action, so no transaction is ever begun,
 * ended, attached or looked up through it. Its only state is an empty TransactionRegistry serving
 * as the context store and two counts fixed at construction, which the getters return unchanged.
 * The shorter constructor passes zero for both counts. Neither constructor keeps any of its other
 * arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTransactionContext;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * The demarcator of the classic instrumentation, under which the public API does not demarcate
 * transactions: every call is answered with nothing (interceptors that see it skip demarcation).
 * It keeps the transaction counts that the demarcator it replaced handed over.
 */
public class ClassicTransactionDemarcator implements ThreadTransactionContext {

    /**
     * Created here and only handed out through getContextStore; nothing in this class adds to it.
     */
    private final ContextRegistry contextStore = new TransactionRegistry();
    private final int transactionCount;
    private final int completedTransactionCount;

    public ClassicTransactionDemarcator(IConfigManager configManager, Scheduler scheduler, AgentConfigData configData,
                                        TransactionMonitor transactionMonitor) {
        // Passes a null engine and zero counts, so both count getters return 0; the config data
        // argument is dropped.
        this(configManager, scheduler, (BciEngineService) null, 0, 0, transactionMonitor);
    }

    public ClassicTransactionDemarcator(IConfigManager configManager, Scheduler scheduler, BciEngineService bciEngine,
                                        int transactionCount, int completedTransactionCount,
                                        TransactionMonitor transactionMonitor) {
        // Only the counts are stored; the config manager, scheduler, engine and monitor are not
        // kept.
        this.transactionCount = transactionCount;
        this.completedTransactionCount = completedTransactionCount;
    }

    public String beginOriginatingTransactionAndAddCurrentThread(String transactionName, String threadName) {
        // A null handle leaves the caller with no transaction to end or remove a thread from.
        return null;
    }

    public boolean endOriginatingTransactionAndRemoveCurrentThread() {
        return false;
    }

    public String beginContinuingTransactionAndAddCurrentThread(String correlationHeader, String threadName) {
        return null;
    }

    public boolean endContinuingTransactionAndRemoveCurrentThread() {
        return false;
    }

    public boolean removeCurrentThreadFromTransaction(String transactionHandle, Throwable thrown) {
        return false;
    }

    public String beginExternalCall(String callName, String backendName, boolean async) {
        return null;
    }

    public void endExternalCall(boolean async, String exitCallDetail) {
    }

    public ContextRegistry getContextStore() {
        return contextStore;
    }

    public void onDataCollected(ConfigDataSource configDataSource) {
    }

    public void onConfigUpdated(AgentConfigData configData, IConfigManager configManager) {
    }

    public void onBciEngineUpdated(AgentContext agentContext) {
    }

    public int getTransactionCount() {
        return transactionCount;
    }

    public int getCompletedTransactionCount() {
        return completedTransactionCount;
    }

    public void onShutdown() {
    }

    public TransactionInfo attachTransaction(Object key, TransactionInfo transactionInfo) {
        // Nothing is stored under the key, so getTransaction below returns null even for a key
        // passed here.
        return null;
    }

    public TransactionInfo getTransaction(Object key) {
        return null;
    }

    /** Keeps no transactions by key: nothing to rename. */
    public void renameTransaction(String oldKey, String newKey) {
    }

    public TransactionInfo addContinuingTransactionInfo(TransactionInfo transactionInfo) {
        // Hands back the argument itself rather than null: passing info X returns X, unchanged and
        // unregistered.
        return transactionInfo;
    }

    public boolean removeCurrentThreadFromTransaction(Throwable thrown) {
        return false;
    }

    public boolean endContinuingTransactionAndRemoveCurrentThread(Throwable thrown) {
        return false;
    }
}
