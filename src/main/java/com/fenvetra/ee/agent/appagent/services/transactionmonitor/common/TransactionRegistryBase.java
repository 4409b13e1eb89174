/*
 * Declares every operation a business-transaction registry needs, as abstract methods with no
 * fields and no bodies, so a concrete subclass supplies all state and behaviour. The methods fall
 * into lookups over three bounded maps, calls keyed by name and entry-point type or by component
 * id plus a list of exit points, a registration cycle with pending and registered counts, and
 * configuration pushes keyed by component or transaction id. The declarations fix no call order
 * between them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsCollector;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.util.javaspecific.BoundedMap;

import java.util.Collection;
import java.util.List;

/**
 * What a registry of business transactions offers: finding and creating the transactions by name or by the exit points
 * of their callers, their registration with the controller in cycles, and their configuration.
 */
public abstract class TransactionRegistryBase {

    /**
     * Both interval setters take whole seconds as an int, and only the parameter name sets that
     * unit, so every subclass must read it the same way.
     */
    public abstract void setActiveInterval(int intervalSeconds);

    public abstract void setIdleInterval(int intervalSeconds);

    public abstract void clearAll();

    public abstract void onStartup();

    /**
     * The three map accessors return BoundedMap instances keyed three ways: listener key to
     * ComponentId, TransactionIdentity to context, and boxed Long id to context.
     */
    public abstract BoundedMap<RegistryListener, ComponentId> getTransactionIds();

    public abstract Collection<TransactionContext> getAllTransactions();

    public abstract BoundedMap<TransactionIdentity, TransactionContext> getTransactionsByIdentity();

    public abstract BoundedMap<Long, TransactionContext> getTransactionsById();

    public abstract Collection<TransactionContext> getConfiguredTransactions();

    public abstract TransactionContext findOrCreateTransaction(String name, TransactionEntryPointType type,
                                                               DiscoveryNamingConfig naming);

    /**
     * The return is a boxed Long, so an implementation can answer null, and a caller that unboxes
     * it straight away risks a NullPointerException.
     */
    public abstract Long getTransactionId(String name, TransactionEntryPointType type);

    public abstract TransactionContext createOrGetTransaction(String name, TransactionEntryPointType type,
                                                              DiscoveryNamingConfig naming, RegistryListener key);

    /**
     * The key here is a primitive component id together with the exit-point list the transaction
     * arrived through.
     */
    public abstract TransactionContext findByIdentity(long componentId, List<ExitPointEntry> identities);

    /**
     * This takes a boxed Long, unlike the primitive long of findByIdentity, so a null id can reach
     * an implementation.
     */
    public abstract TransactionContext getTransactionById(Long transactionId);

    public abstract void removeTransaction(String name, TransactionEntryPointType type);

    /**
     * This has exactly the same parameter list as forceNamedTransaction, so the two differ only in
     * their implementations' bodies.
     */
    public abstract TransactionContext discoverNamedTransaction(String name, DiscoveryNamingConfig naming,
            TransactionEntryPointType type, BusinessTransactionType transactionType,
            TransactionMetricsCollector metricsCollector, long componentId);

    public abstract TransactionContext forceNamedTransaction(String name, DiscoveryNamingConfig naming,
            TransactionEntryPointType type, BusinessTransactionType transactionType,
            TransactionMetricsCollector metricsCollector, long componentId);

    /**
     * It takes the same RegistryListener key type that getTransactionIds maps and
     * getDisabledTransactionKeys returns.
     */
    public abstract void promoteTransaction(RegistryListener key);

    public abstract void discardTransaction(RegistryListener key);

    public abstract TransactionContext findOrCreateCustomTransaction(String name, TransactionEntryPointType type,
            BusinessTransactionType transactionType, TransactionMetricsCollector metricsCollector, long componentId);

    public abstract TransactionContext findOrCreateByIdentity(String name, TransactionEntryPointType type, long componentId,
                                                              List<ExitPointEntry> identities);

    public abstract TransactionContext discoverByIdentity(String name, DiscoveryNamingConfig naming,
            TransactionEntryPointType type, long componentId, List<ExitPointEntry> identities);

    public abstract TransactionContext getOrCreateIdentity(long componentId, List<ExitPointEntry> identities);

    public abstract TransactionContext getConfiguredTransaction(long componentId);

    public abstract TransactionContext createConfiguredTransaction(long componentId);

    public abstract void markConfigPending(long componentId);

    public abstract ExitCallRegistry getExitCallRegistry();

    public abstract ExitCallManager2 getExitCallReporter();

    /**
     * The componentId is boxed here while most lookups take a primitive long, and asyncIds is a
     * plain array that can be empty.
     */
    public abstract void updateConfiguration(Long componentId, SLA sla, BTRequestThresholds thresholds,
                                             StallConfiguration stallConfig, long[] asyncIds);

    public abstract void setDataGathererIds(Long componentId, long[] dataGathererIds);

    /**
     * This is keyed by a transaction id, whereas setDataGathererIds takes a component id.
     */
    public abstract void setAsyncTransactionConfigIds(Long transactionId, long[] ids);

    public abstract void runCycle();

    public abstract Collection<RegistryListener> getDisabledTransactionKeys();

    /**
     * The input is the controller's BusinessTransaction DTOs rather than the registry's
     * TransactionContext objects.
     */
    public abstract void refreshTransactionIds(Collection<BusinessTransaction> configuredTransactions);

    public abstract int getPendingCount();

    public abstract int getRegisteredCount();

    public abstract void applyConfiguration(long id, BTConfiguration configuration);

    public abstract Collection<Long> getRegisteredIds();

    /**
     * This switch and runCycle are separate calls, and these declarations tie no order between
     * them.
     */
    public abstract void setRegistrationEnabled(boolean enabled);
}
