package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.CorrelationContext;

/**
 * The transaction state of one thread: the running business transaction, the request
 * context of the current entry point, and the objects attached to them.
 */
public interface TransactionContext2 {

    public TransactionContext4 getTransaction();

    public void setTransaction(TransactionContext4 transaction);

    /** The running transaction when the API demarcator keeps it (it carries the demarcator's info), else null. */
    public TransactionContext4 getExternalTransaction();

    /** Whether the API demarcator keeps a transaction on this thread. */
    default boolean isDemarcationEnabled() {
        return getExternalTransaction() != null;
    }

    public TransactionContext3 getRequestContext();

    public void setRequestContext(TransactionContext3 requestContext);

    public void clearRequestContext();

    public boolean hasRequestStarted();

    public void releaseEntryPoint(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 entryPoint);

    public boolean isDiscoveryPending();

    public boolean isDiscoveryDisabled();

    public void setTransientBTFlag(boolean transientBT);

    public void endTransientDiscovery();

    public void setContinuation(boolean continuation);

    public AgentSettings getSettings();

    public CorrelationInfo getCorrelation();

    public CorrelationContext getEumSink();

    public Object get(Class type);

    /** This thread's pending-intercept mark of the log message interceptors. */
    public com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.CorrelationHeader getCorrelationHeader();

    /** The request GUID of the running transaction, or null when none runs on this thread. */
    default String getTransactionId() {
        TransactionContext4 transaction = getTransaction();
        return transaction == null ? null : transaction.getRequestGuid();
    }

    public boolean isSuspended();

    /** Whether the thread tracks the messages it receives: while it runs inside a marked receive method. */
    default boolean isTracking() {
        return SpringIntegrationReceiveEntryMarkerInterceptor.isInside();
    }

    /** Whether the thread's transaction runs inside another one of the same thread. */
    public boolean isNested();

    /**
     * Whether the exit calls of this thread are not captured: while its request is suspended.
     */
    default boolean isCaptureDisabled() {
        return isSuspended();
    }

    /** The weight of the context for service-endpoint registration: one while a transaction runs on its thread. */
    default int getWeight() {
        return getTransaction() == null ? 0 : 1;
    }

    /** Gives the thread back the transaction that ran before the one that ended; null leaves it none. */
    default void restoreContext(TransactionContext4 savedContext) {
        setTransaction(savedContext);
    }

    /** The correlation id, origin and path of the caller; none unless this thread's context keeps them. */
    default String getCorrelationId() {
        return null;
    }

    default String getCorrelationOrigin() {
        return null;
    }

    default String getCorrelationPath() {
        return null;
    }

    /**
     * The tenant of the request that this thread serves, when the application names one.
     */
    default String getTenantId() {
        return null;
    }

    default String getTenantName() {
        return null;
    }

    default boolean hasTenant() {
        return getTenantId() != null;
    }

    default TransactionContext4 getSession() {
        return getTransaction();
    }

    default TransactionContext4 getParent() {
        return getTransaction();
    }

    default TransactionContext4 getTransactionContext() {
        return getTransaction();
    }

    default TransactionContext4 getResultContext() {
        return getTransaction();
    }

    /** The request context, which calls the thread's context back when its time runs out. */
    default TransactionContext3 getInvocationTracer() {
        return getRequestContext();
    }

    default TransactionContext3 getRequest() {
        return getRequestContext();
    }

    default AgentSettings getAgentSettings() {
        return getSettings();
    }

    default CorrelationContext getEumData() {
        return getEumSink();
    }

    default Object getInstance(Class type) {
        return get(type);
    }

    default Object getService(Class type) {
        return get(type);
    }

    default Object getComponent(Class type) {
        return get(type);
    }

    default Object getHandler(Class type) {
        return get(type);
    }

    default Object lookup(Class type) {
        return get(type);
    }
}
