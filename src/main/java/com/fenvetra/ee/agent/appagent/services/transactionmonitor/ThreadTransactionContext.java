package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContextRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;

/**
 * The transaction demarcator of the agent: the public API's demarcation operations, and what the
 * agent service and the interceptors ask of it.
 */
public interface ThreadTransactionContext extends ITransactionDemarcator {

    ContextRegistry getContextStore();

    void onDataCollected(ConfigDataSource configDataSource);

    void onConfigUpdated(AgentConfigData configData, IConfigManager configManager);

    void onBciEngineUpdated(AgentContext agentContext);

    int getTransactionCount();

    int getCompletedTransactionCount();

    void onShutdown();

    /** Keeps the transaction under the key, for the thread that takes it up with {@link #getTransaction}. */
    TransactionInfo attachTransaction(Object key, TransactionInfo transactionInfo);

    TransactionInfo getTransaction(Object key);

    /** Keeps the transaction kept under the old key under the new key from now on. */
    void renameTransaction(String oldKey, String newKey);

    TransactionInfo addContinuingTransactionInfo(TransactionInfo transactionInfo);

    boolean removeCurrentThreadFromTransaction(Throwable thrown);

    boolean endContinuingTransactionAndRemoveCurrentThread(Throwable thrown);
}
