/*
 * Decides whether an instrumented entry point starts or continues a business transaction, then
 * names and registers it. When a transaction is already running, checkTransactionState tries the
 * three continuation paths in order: an incoming correlation header (startFromConfig), then an
 * in-process CallChain (startFromCallChain), then the subclass's matchesEntryPoint. Otherwise
 * exclude rules and custom match definitions are applied, with naming-scheme discovery as the
 * fallback. getOrCreateTransaction then finds or registers each candidate, honoring exclusions and
 * the transaction count limit. All mutable transaction state lives in the shared
 * TransactionMonitor, which every path reads and updates.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChain;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionState;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStatus;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointSpec;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MatchPointConfigMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointCall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.DefaultServiceEndpointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AverageAsyncProcessingTimeMetric;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EndToEndLatencyCollector;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;
import com.fenvetra.ee.util.spi.ConfigSource;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.version.Version;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for entry-point specific discovery; a subclass supplies four hooks: transaction type, entry
 * point type, match-point matcher and the entry-point match test used when no header or call chain
 * is present.
 */
public abstract class BaseTransactionDiscovery implements EntryPointSpec {
    private static final Logger logger;

    /**
     * Compared against the controller version in addCorrelation: a controller at or above this
     * accepts a cross-app breadcrumb for any call type.
     */
    static final Version VERSION_4_1_0;
    /**
     * Lower controller version gate in addCorrelation, accepted only for async or messaging calls.
     */
    private static final Version VERSION_4_0_3;

    /**
     * Controller ids already reported by a mismatch warning event, so each id raises one event per
     * class load; later mismatches are only logged.
     */
    private static final Collection<String> reportedNames;
    private static final Collection<String> reportedGuids;
    /**
     * Keys already reported by the account mismatch warning, with the same once-only rule as
     * reportedNames.
     */
    private static final Collection<String> reportedAccounts;

    /**
     * Used only to ask whether parent tracking is enabled when parsing exit points.
     */
    private final AgentKernel kernel;

    /**
     * Replaced by the agent service's monitor in the constructor when null is passed; every
     * discovery path reads and writes transaction state through it.
     */
    private TransactionMonitor services;
    /**
     * Set only when services and its business transaction registry are both available at
     * construction; consulted for stale backend checks on cross-app headers.
     */
    private ExitCallRegistry exitCallRegistry;
    private final ServiceEndPointsHandler serviceEndPointsHandler;

    /**
     * Uses the process-wide kernel singleton.
     */
    public BaseTransactionDiscovery(TransactionMonitor transactionServices) {
        this(transactionServices, AgentKernel.getInstance());
    }

    /**
     * Uses the default service endpoint factory as the endpoint handler.
     */
    public BaseTransactionDiscovery(TransactionMonitor transactionServices, AgentKernel agentKernel) {
        this(transactionServices, agentKernel, new DefaultServiceEndpointFactory());
    }

    /**
     * Resolves the monitor first, because the exit call registry is read from the monitor's
     * business transaction registry; if either is missing the registry stays unset.
     */
    public BaseTransactionDiscovery(TransactionMonitor transactionServices, AgentKernel agentKernel, ServiceEndPointsHandler serviceEndPointsHandler) {
        this.services = transactionServices;
        this.kernel = agentKernel;
        if (services == null) {
            services = TransactionMonitorAgentService.getTransactionMonitor();
        }
        if (services != null) {
            BusinessTransactionRegistry transactionRegistry = services.getBusinessTransactionRegistry();
            if (transactionRegistry != null) {
                exitCallRegistry = transactionRegistry.getExitCallRegistry();
            }
        }
        this.serviceEndPointsHandler = serviceEndPointsHandler;
    }

    protected abstract BusinessTransactionType getTransactionType();

    protected abstract TransactionEntryPointType getEntryPointType();

    public ServiceEndPointsHandler getServiceEndPointsHandler() {
        return serviceEndPointsHandler;
    }

    public ServiceEndPointsHandler getServiceEndpointTracker() {
        return serviceEndPointsHandler;
    }

    /**
     * Resolves the endpoint key for this call, registers it with the endpoint registry, and starts
     * a timed endpoint call; returns null when no endpoint matched, so nothing is registered or
     * started.
     */
    public ServiceEndpointCall handleServiceEndpoint(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2 threadContext,
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 transaction, Object thisObject,
            String fqClassName, String methodName, Object[] args, int eventId, TransactionMonitor services,
            EntryPointDelegate entryPointDelegate, TransactionContext4 entryPoint) {
        // Uses the transaction state of the services argument, not of the field, so a caller can
        // pass a different monitor.
        ServiceEndpointKey key = resolveServiceEndpoint(services.getTransactionState(), transaction, thisObject, fqClassName,
                methodName, args, eventId, services, entryPointDelegate, entryPoint);
        if (key != null) {
            // the controller's id for the endpoint, once registered, is what its calls are counted under
            services.getEndpointRegistry().addEndpoint(key);
        }
        return key == null ? null : ServiceEndpointCall.start(key, services);
    }

    /**
     * Only EntryContext delegates can be matched; any other delegate type is reported as not
     * enabled. Top-level entry points use the non-strict discovery.
     */
    public boolean isEnabled(TransactionContext4 entryPoint, int eventId, EntryPointDelegate delegate) {
        return delegate instanceof EntryContext && discover(entryPoint, eventId, (EntryContext) delegate);
    }

    /**
     * Nested entry points use strict discovery, which registers newly named transactions through
     * discoverNamedTransaction rather than forceNamedTransaction.
     */
    public boolean isNestedEnabled(TransactionContext4 entryPoint, int eventId, EntryPointDelegate delegate) {
        return delegate instanceof EntryContext && discoverStrict(entryPoint, eventId, (EntryContext) delegate);
    }

    public String matchTransientBT(TransactionContext4 entryPoint, int eventId, MatchPointConfigMatcher matcher) {
        return resolveTransactionName(entryPoint, eventId, matcher);
    }

    /**
     * Thin public entry to getOrCreateTransaction; a null naming config marks the name as coming
     * from a custom match.
     */
    public TransactionContext resolveTransaction(String name, DiscoveryNamingConfig namingConfig, boolean forRegistration) {
        return getOrCreateTransaction(name, namingConfig, forRegistration);
    }

    /**
     * Endpoint matching is done by the handler; this spec and the subclass matcher are handed over
     * so it can reuse the same match rules.
     */
    public ServiceEndpointKey resolveServiceEndpoint(TransactionState transactionState, com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 activeTransaction, Object thisObject, String fqClassName, String methodName, Object[] args, int eventId, TransactionMonitor services, EntryPointDelegate entryPointDelegate, TransactionContext4 parentTransactioncontext) {
    	ServiceEndpointKey key = serviceEndPointsHandler.resolve(transactionState, activeTransaction, thisObject,
          fqClassName, methodName, args, eventId, services, entryPointDelegate, this, getMatchPointMatcher(),parentTransactioncontext);
    	return key;
    }

    /**
     * Computes a transaction name without starting a transaction. Returns null when a correlation
     * header is present (the caller's transaction wins), when the context is excluded, or when no
     * strict custom match exists.
     */
    public String resolveTransactionName(TransactionContext4 transactionContext, int eventId, EntryContext entryContext) {

        String actualTxnName = services.getTransactionState().getCorrelationHeader();
        if (null != actualTxnName) {
            return null;
        }

        // Exclusion is checked here only with the stack trace flag on; with it off, discoverName
        // does the check instead, so each path tests exclusion once.
        if (TransactionMonitorAgentService.isStackTraceEnabled() && isExcluded(transactionContext, entryContext.getMatchPointConfig())) {
            return null;
        }

        // Strict matching is used so that the name agrees with what nested discovery would
        // register.
        CustomMatchResult customMatchResult = matchCustomStrict(transactionContext, eventId, services, entryContext);
        if (null != customMatchResult) {
            return resolveBusinessTransactionName(customMatchResult, transactionContext, entryContext);
        }

        return null;
    }

    /**
     * Strict mode: the flag reaches getOrCreateTransaction as forRegistration, so a
     * scheme-discovered name goes through discoverNamedTransaction.
     */
    public boolean discoverStrict(TransactionContext4 transactionContext, int eventId, EntryContext entryContext) {
        return doDiscover(transactionContext, eventId, entryContext, true);
    }

    /**
     * Non-strict mode: a scheme-discovered name is created with forceNamedTransaction.
     */
    public boolean discover(TransactionContext4 transactionContext, int eventId, EntryContext entryContext) {
        return doDiscover(transactionContext, eventId, entryContext, false);
    }

    /**
     * Returns true when the current thread ends up in a transaction. An existing transaction may
     * be continued first; otherwise candidates come from custom matches or discovery. The first
     * candidate becomes current, and any monitored or flagged candidate flags the active
     * transaction. If the agent is suspended or not yet enabled, the transaction is abandoned and
     * false is returned.
     */
    private boolean doDiscover(TransactionContext4 transactionContext, int eventId, EntryContext entryContext, boolean strict) {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[7] + getEntryPointType() + strings[5] + transactionContext);
        }

        // A null context has nothing to match against, so no transaction starts.
        if (null == transactionContext) {
            return false;
        }

		// Inside a running transaction, a header, call chain or entry match continues it, and true
		// means this entry point joined it.
		if (services.isInTransaction()) {
			if (checkTransactionState(transactionContext)) {
				if (logger.isDebugEnabled()) {
					logger.debug(strings[4] + getEntryPointType() + "");
				}

				return true;
			}

			// A transaction that already completed on this thread blocks a new one from starting
			// at a later entry point.
			final TransactionStatus txnContext = services.getTransactionStatus();
			if (txnContext != null && txnContext.isCompleted()) {
				if (logger.isDebugEnabled()) {
					logger.debug(strings[6]);
				}
				return false;
			}
        }
        // Same stack-trace-gated exclusion as in resolveTransactionName; excluded contexts never
        // start a transaction.
        if (TransactionMonitorAgentService.isStackTraceEnabled() && isExcluded(transactionContext, entryContext.getMatchPointConfig())) {
            return false;
        }

        // Custom matches are computed first; collectTransactions falls back to naming discovery
        // only when no custom definitions matched.
        CustomMatchResult customMatchResult = matchCustom(transactionContext, eventId, services, entryContext);
        List<TransactionContext> txnCtxList = collectTransactions(customMatchResult, transactionContext, entryContext, strict);

        // Null and empty are both possible here: collectTransactions creates its list lazily and
        // returns null when nothing resolved.
        if (txnCtxList == null || txnCtxList.isEmpty()) {
            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[8] + CollectionUtil.toDisplayString(txnCtxList) + "");
        }

        // The first candidate becomes the current transaction; the others only contribute their
        // flagged state below.
        if (!services.isSuspended() && services.getConfigurationChannel().isInitializedAndAgentEnabled()) {
            services.setCurrentTransaction(txnCtxList.get(0));

            // setCurrentTransaction can leave no active transaction, in which case the entry point
            // is not monitored.
            com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 txnCtx = services.getActiveTransaction();
            if(txnCtx == null)
            	return false;

            // With single-pass mode on, only the first candidate is inspected.
            boolean localRootFound = AgentFlags.singlePass;

            // The active transaction is flagged if any inspected candidate is monitored by id or
            // already flagged. For example, candidates [A, B] with only B monitored flag the
            // active transaction, unless single-pass stops the loop after A.
            for (TransactionContext currentTxnCtx : txnCtxList) {
                if (services.isMonitored(currentTxnCtx.getId()) || currentTxnCtx.isFlagged()) {
                    txnCtx.setFlagged(true);
                }

                if (localRootFound) {
                    break;
                }
            }

            return true;
        } else {
            // Clears any partly set state so the thread is not left in a half-started transaction.
            services.abandonTransaction();
            return false;
        }
    }

    protected abstract MatchPointMatcher getMatchPointMatcher();

    /**
     * Tries the continuation sources in a fixed order: correlation header, then call chain, then
     * the subclass entry match. A present header decides alone, even if a call chain is also set.
     */
    private boolean checkTransactionState(TransactionContext4 transactionContext) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[13] + ConstantKeys.nameOf(getTransactionType(), getTransactionType()));
        }

        TransactionState txnState = services.getTransactionState();
        String localName = txnState.getCorrelationHeader();

        if (null != localName) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[12] + localName +
                        strings[14] + ConstantKeys.nameOf(getTransactionType(), getTransactionType()));
            }
            // A false result from the header is returned as is; the call chain and entry match are
            // not tried.
            return startFromConfig(localName);
        }

        final CallChain callChain = txnState.getCallChain();
        if (null != callChain) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[10] + callChain.getRequestData() + strings[11] + txnState + "");
            }
            // Reached only with no header; the call chain's own result is final.
            return startFromCallChain(callChain);
        }

        // Neither a header nor a call chain: the subclass decides from the entry point itself.
        return matchesEntryPoint(transactionContext);
    }

    protected abstract boolean matchesEntryPoint(TransactionContext4 transactionContext);

    /** A subclass's entry point carries the caller's correlation header: the transaction continues the caller's. */
    protected boolean matchesCorrelationId(String correlationId) {
        return startFromConfig(correlationId);
    }

    /**
     * Returns true when the context must not become a transaction. For servlet and ASP.NET entry
     * points the class named by the request is first checked against the excluded class set. Then
     * each exclude rule of the discovery config is tried in order and the first match wins.
     */
    private boolean isExcluded(TransactionContext4 transactionContext, TransactionMatchPointConfig config) {
        if (getEntryPointType() == TransactionEntryPointType.SERVLET ||
                getEntryPointType() == TransactionEntryPointType.ASP_DOTNET) {
            // For these two entry types the discovery config must be an
            // AgentMatchPointDiscoveryConfig and the context an HttpRequestData; other types would
            // fail the casts with a ClassCastException.
            AgentMatchPointDiscoveryConfig matchPointDiscoveryConfig = (AgentMatchPointDiscoveryConfig) config.getDiscoveryConfig();

            Set<String> excludedClasses = matchPointDiscoveryConfig.getExcludedClasses();
            if (excludedClasses != null && excludedClasses.size() > 0) {
                HttpRequestData requestData = (HttpRequestData) transactionContext;
                if (excludedClasses.contains(requestData.getClassName())) {
                    return true;
                }
            }
        }

        // The excludes array must not be null; iterating a null array throws a
        // NullPointerException.
        ExcludeRule[] excludes = config.getDiscoveryConfig().getExcludes();
        for (ExcludeRule excludeRule : excludes) {
            // The final true asks the matcher for an exclude-style match; the rule name is passed
            // for its use.
            if (getMatchPointMatcher().matches(transactionContext, excludeRule.getMatchPointRule(), excludeRule.getName(), true)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[3] + excludeRule.getName());
                }
                return true;
            }

            // Single-pass mode tests only the first exclude rule.
            if (AgentFlags.singlePass) {
                break;
            }
        }

        return false;
    }

    /**
     * Non-strict custom matching over the match-point config's custom definitions; differs from
     * matchCustomStrict only in the final flag.
     */
    protected CustomMatchResult matchCustom(TransactionContext4 transactionContext, int eventId, TransactionMonitor services, EntryContext entryContext) {
        return CustomMatchFinder.findMatches(entryContext.getMatchPointConfig().getCustomMatchPointDefinitionsAsArrayList(), transactionContext, getMatchPointMatcher(), eventId, services, false);
    }

    /**
     * Strict variant, used where names are resolved without creating transactions or for nested
     * entries.
     */
    protected CustomMatchResult matchCustomStrict(TransactionContext4 transactionContext, int eventId, TransactionMonitor services, EntryContext entryContext) {
        return CustomMatchFinder.findMatches(entryContext.getMatchPointConfig().getCustomMatchPointDefinitionsAsArrayList(), transactionContext, getMatchPointMatcher(), eventId, services, true);
    }

    /**
     * Picks one name from a custom match result. Null matched definitions means no custom rule
     * applied, so naming discovery runs if enabled. An empty set means the matched names carry the
     * result, and the first one in iteration order is used. Otherwise the first matched
     * definition's name is returned unless that name is excluded for its entry point type.
     */
    private String resolveBusinessTransactionName(CustomMatchResult customMatchResult, TransactionContext4 transactionContext, EntryContext entryContext) {
        Set<CustomMatchPointDefinition> matches = customMatchResult.getMatchedDefinitions();
        if (matches == null) {
            if (isDiscoveryEnabled(entryContext)) {
                return discoverName(transactionContext, entryContext);
            } else {
                return null;
            }
        } else if (matches.size() == 0) {
            Set<String> namesSet = customMatchResult.getMatchedNames();
            if (namesSet != null && namesSet.size() > 0) {
                return namesSet.iterator().next();
            } else {
                return null;
            }
        } else {
            CustomMatchPointDefinition match = matches.iterator().next();
            String actualTxnName = match.getBusinessTransactionName();
            if (!services.isTransactionExcluded(actualTxnName, match.getEntryPointType())) {
                return actualTxnName;
            }
            return null;
        }
    }

    /**
     * Builds the candidate transactions. With custom definitions present, one transaction is
     * resolved per definition and then per matched name, skipping nulls. Otherwise discovery by
     * naming scheme may add one. Candidates without a match-point definition then receive the
     * result's default definition. Returns null, not an empty list, when nothing resolved.
     */
    private List<TransactionContext> collectTransactions(CustomMatchResult customMatchResult, TransactionContext4 transactionContext,
                                                         EntryContext entryContext, boolean forRegistration) {
        boolean localRootFound = AgentFlags.singlePass;
        List<TransactionContext> txnCtxList = null;

        // Custom names carry no naming config, so getOrCreateTransaction treats each of them as a
        // custom-discovered transaction.
        if (customMatchResult.getMatchedDefinitions() != null) {
            for (CustomMatchPointDefinition match : customMatchResult.getMatchedDefinitions()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[2] + match.getBusinessTransactionName() + "");
                }
                TransactionContext currentTxnCtx = getOrCreateTransaction(match.getBusinessTransactionName(), null, forRegistration);
                if (currentTxnCtx != null) {
                    if (txnCtxList == null) {
                        txnCtxList = new ArrayList<TransactionContext>();
                    }
                    txnCtxList.add(currentTxnCtx);
                }

                if (localRootFound) {
                    break;
                }
            }

            // Matched names are processed only when definitions are present; with null definitions
            // this whole block is skipped.
            if (customMatchResult.getMatchedNames() != null) {
                for (String bt : customMatchResult.getMatchedNames()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[2] + bt + "");
                    }
                    TransactionContext currentTxnCtx = getOrCreateTransaction(bt, null, forRegistration);
                    if (currentTxnCtx != null) {
                        if (txnCtxList == null) {
                            txnCtxList = new ArrayList<TransactionContext>();
                        }
                        txnCtxList.add(currentTxnCtx);
                    }

                    if (localRootFound) {
                        break;
                    }
                }
            }
        } else if ((services.getTransactionStatus() == null ||
                !services.getTransactionStatus().isDiscoveryDisabled())) {

            // Returns null here, which doDiscover treats as no transaction.
            if (!isDiscoveryEnabled(entryContext)) {
                if (logger.isTraceEnabled()) {
                    logger.trace(getEntryPointType() + strings[1]);
                }
                return txnCtxList;
            }

            if (logger.isTraceEnabled()) {
                logger.trace(strings[0]);
            }

            // The mode flag is passed through, selecting discoverNamedTransaction or
            // forceNamedTransaction for a new name.
            TransactionContext currentTxnCtx = discoverTransaction(transactionContext, entryContext, forRegistration);
            if (currentTxnCtx != null) {
                if (txnCtxList == null) {
                    txnCtxList = new ArrayList<TransactionContext>();
                }
                txnCtxList.add(currentTxnCtx);
            }
        }

        // Attaches the default definition to candidates that have none. A default local to the
        // agent only clears the candidate's match rule and is not attached, unless single-pass
        // mode is on, in which case it is attached and the loop stops after the first candidate.
        if (txnCtxList != null) {
            for (TransactionContext currentTxnCtx : txnCtxList) {
                if (currentTxnCtx.getMatchPointDefinition() == null && customMatchResult.getDefaultDefinition() != null) {
                    CustomMatchPointDefinition matchPoint = customMatchResult.getDefaultDefinition();
                    if (matchPoint.isLocalToAgent()) {
                        currentTxnCtx.getMatchCriteria().setMatchRule(null);
                        if (!localRootFound) {
                            continue;
                        }
                    }
                    currentTxnCtx.setMatchPointDefinition(matchPoint);
                }

                if (localRootFound) {
                    break;
                }
            }
        }
        return txnCtxList;
    }

    /**
     * Reads the discovery enabled flag of the entry's match-point config; the config chain must be
     * non-null.
     */
    protected boolean isDiscoveryEnabled(EntryContext entryContext) {
        return entryContext.getMatchPointConfig().getDiscoveryConfig().isEnabled();
    }

    public TransactionMonitor getServices() {
        return services;
    }

    /**
     * Discovers a name and registers it with the discovery config's naming config; returns null
     * when no name results.
     */
    protected TransactionContext discoverTransaction(TransactionContext4 transactionContext, EntryContext entryContext, boolean strict) {
        TransactionContext txnCtx = null;
        String opName = discoverName(transactionContext, entryContext);
        if (null != opName) {
            txnCtx = getOrCreateTransaction(opName, entryContext.getMatchPointConfig().getDiscoveryConfig().getNamingConfig(), strict);
        }
        return txnCtx;
    }

    /**
     * Returns a scheme-derived name, or null when discovery is off or the context is excluded.
     * Exclusion is checked here only when the stack trace flag is off, the opposite of the other
     * callers. Names longer than 100 characters are cut to their first 99; for example a
     * 150-character name becomes 99 characters, while a name of exactly 100 is kept whole.
     */
    protected String discoverName(TransactionContext4 transactionContext, EntryContext entryContext) {
        if (!TransactionMonitorAgentService.isStackTraceEnabled() && isExcluded(transactionContext, entryContext.getMatchPointConfig())) {
            return null;
        }

        if (isDiscoveryEnabled(entryContext)) {
            String name = getNameFromNamingScheme(transactionContext, entryContext);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[29] + name);
            }

            if (name != null && name.length() > 100) {
                name = name.substring(0, 99);
                return name;
            }
            return name;
        }

        return null;
    }

    /**
     * The discovery config's scheme object is cast to NamingScheme; without a scheme no name is
     * produced.
     */
    protected String getNameFromNamingScheme(TransactionContext4 transactionContext, EntryContext entryContext) {
        MatchPointDiscoveryConfig discoveryConfig = entryContext.getMatchPointConfig().getDiscoveryConfig();
        NamingScheme namingScheme = (NamingScheme) discoveryConfig.getNamingScheme();
        return namingScheme != null ? namingScheme.resolveName(transactionContext, discoveryConfig.getNamingSchemeProperties()) : null;
    }

    /**
     * Resolves a name with the scheme that the delegate maps to the config's scheme type.
     * Configured name/value pairs become a map; an empty map is substituted when there are none,
     * so the scheme always receives a map. Returns null when the delegate has no scheme of that
     * type.
     */
    public String resolveNameWithScheme(TransactionContext4 transactionContext,
                                        final DiscoveryNamingConfig namingSchemeConfig, EntryPointDelegate delegate) {
        NamingScheme namingScheme = delegate.getNamingSchemes().get(namingSchemeConfig.getNamingSchemeType());
        if (namingScheme != null) {
            Map<String, String> properties = null;
            if (namingSchemeConfig.getProperties() != null) {
                properties = NameValuePair.convertNameValuePairsToMap(namingSchemeConfig.getProperties());
            }
            if (properties == null) {
                properties = new HashMap<String, String>();
            }

            return namingScheme.resolveName(transactionContext, properties);
        }

        return null;
    }

    /**
     * Returns the registered transaction for a name, or registers one. An existing transaction is
     * returned before any exclusion or limit check. New names are refused if excluded, routed to
     * the overflow handler when the limit is reached or registration is locked, and otherwise
     * registered by one of three paths.
     */
    public TransactionContext getOrCreateTransaction(String name, DiscoveryNamingConfig namingConfig, boolean forRegistration) {
        BusinessTransactionRegistry registry = services.getBusinessTransactionRegistry();

        TransactionContext transactionContext = registry.findOrCreateTransaction(name, getEntryPointType(), namingConfig);

        if (transactionContext != null) {
            return transactionContext;
        }

        // A null naming config means the name came from a custom match rather than from scheme
        // discovery.
        boolean discovered = namingConfig == null;

        if (services.isTransactionExcluded(name, getEntryPointType())) {
            if (logger.isDebugEnabled())
                logger.debug(String.format(strings[80], name, getEntryPointType()));
            return null;
        }


        // check if BT count has been reached
        boolean tooManyBt = (registry.getRegisteredCount() + registry.getPendingCount()) >= services.getMaxTransactionCount();
        if (tooManyBt || services.isRegistrationLocked()) {

            if (logger.isDebugEnabled()) {
                logger.debug(strings[77] + name + "");

                if (tooManyBt) {

                    logger.debug(strings[79] + TransactionMonitorAgentService.getTransactionMonitor().getTransactionLimit()
                            + strings[81] + strings[76]);

                    if (AgentFlags.singlePass) {
                        logger.debug(strings[78]);
                    }

                } else {
                    logger.debug(strings[78]);
                }

            }

            // The notifier records the overflowed name; the overflow handler may still supply an
            // entry to report under.
            services.getDiscoveryNotifier().nameOverflowed(name, getEntryPointType(), discovered);
            transactionContext = services.getOverflowHandler().getOrCreateEntryPoint(name, getTransactionType(), forRegistration);

            // Without an overflow entry the thread's transaction is abandoned and null is
            // returned.
            if (transactionContext == null) {
                services.abandonTransaction();
            }

            return transactionContext;
        }

        // Custom-discovered names use findOrCreateCustomTransaction; scheme names use
        // discoverNamedTransaction in registration mode and forceNamedTransaction otherwise. Each
        // path records the name with the discovery service.
        if (discovered) {
            transactionContext = registry.findOrCreateCustomTransaction(name, getEntryPointType(), getTransactionType(), services.getOverflowHandler(), TransactionMonitorAgentService.getComponentId());
            notifyNameDiscovered(name, discovered);
        }
        else if(forRegistration){
            transactionContext = registry.discoverNamedTransaction(name, namingConfig, getEntryPointType(), getTransactionType(), services.getOverflowHandler(), TransactionMonitorAgentService.getComponentId());
            notifyNameDiscovered(name, discovered);
        } else {
            transactionContext = registry.forceNamedTransaction(name, namingConfig, getEntryPointType(), getTransactionType(),
                    TransactionMonitorAgentService.getTransactionMonitor().getOverflowHandler(), TransactionMonitorAgentService.getComponentId());
            notifyNameDiscovered(name, discovered);
        }

        return transactionContext;
    }

    /**
     * The flag tells the discovery service whether the name came from a custom match or from
     * scheme discovery.
     */
    private void notifyNameDiscovered(String name, boolean discovered) {
        services.getDiscovery().recordTransaction(name, getEntryPointType(), discovered);
    }

    /**
     * Continues a caller's transaction from an in-process call chain. Returns false for a null
     * chain, a completed transaction, a disabled chain (recorded as ignored) or a correlation
     * conflict. Otherwise it creates an active transaction named by the chain's transaction id,
     * copies the caller's request and correlation data, marker, snapshot setting, request details
     * and metrics, then activates it.
     */
    public boolean startFromCallChain(CallChain callChain) {
        if (callChain == null) {
            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[48] + callChain);
        }

        if (services.getTransactionStatus() != null && services.getTransactionStatus().isCompleted()) {
            logger.debug(strings[72]);
            return false;
        } else if (callChain.isDisabled()) {
            logger.debug(strings[69]);
            TransactionMonitorAgentService.getTransactionMonitor().recordIgnoredTransaction(getEntryPointType(), getTransactionType());
            return false;
        } else {
            // The transaction is named only by the caller's transaction id rendered as a string;
            // all preference lists are passed empty.
            List<String> actualTxnNameList = new ArrayList<String>(1);
            actualTxnNameList.add(String.valueOf(callChain.getTransactionId()));
            if (hasCorrelationConflict(callChain.getExitPoints())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[51] + CollectionUtil.toDisplayString(callChain.getExitPoints()));
                }
                return false;
            }

            if (!services.isSuspended()) {
                if (services.getConfigurationChannel().isInitializedAndAgentEnabled()) {
                    com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 txnCtx =
                            services.createActiveTransaction(
                                    CollectionUtil.emptyList(),
                                    CollectionUtil.emptyList(),
                                    CollectionUtil.emptyList(),
                                    CollectionUtil.emptyList(),
                                    CollectionUtil.emptyList(),
                                    actualTxnNameList,
                                    getTransactionType(),
                                    getEntryPointType(),
                                    callChain.getExitPoints());

                    if(txnCtx == null)
                    	return false;
                    
                    // A forced caller keeps the continued transaction forced.
                    if (callChain.isForced()) {
                        txnCtx.setForced(true);
                    }

                    boolean traceLocally = callChain.isSnapshotEnabled();
                    txnCtx.setRequestData(callChain.getRequestData());

                    // The call chain object must also be a TransactionInfo, or this cast fails
                    // with a ClassCastException.
                    TransactionInfo from = (TransactionInfo) callChain;
                    TransactionInfo info = txnCtx.getTransactionInfo();

                    // Caller metrics are copied only when present, so existing values on the new
                    // transaction are kept otherwise.
                    if (info != null) {
                        AverageAsyncProcessingTimeMetric callerMetric = from.getEntryMatch();
                        if (callerMetric != null) {
                            info.setEntryMatch(callerMetric);
                        }

                        EndToEndLatencyCollector callerE2EMetric = from.getExitMatch();
                        if (callerE2EMetric != null) {
                            info.setExitMatch(callerE2EMetric);
                        }
                    }

                    txnCtx.setCorrelationData(callChain.getCorrelationData());

                    txnCtx.setMarker(callChain.getMarker());

                    txnCtx.setSnapshotsEnabled(callChain.isSnapshotEnabled());

                    txnCtx.setRequestDetails(callChain.getRequestDetails());

                    // Activation comes after every field is set, so the active transaction is
                    // complete when it becomes visible.
                    services.activate(txnCtx);

                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[46] + ExitCallProperties.buildExitCallData(callChain.getExitPoints()));
                        logger.debug(strings[55] + callChain.getRequestData() + "");
                        logger.debug(strings[71] + traceLocally + "");
                    }

                    return true;
                }
            }

            // Reached when the agent is suspended or not yet enabled.
            services.abandonTransaction();
            return false;
        }
    }

    /**
     * Returns the alternative for null or empty text. Boolean.parseBoolean yields true only for
     * "true" in any case, so "yes" parses to false, not to the alternative.
     */
    private static boolean parseBooleanOr(String key, String value, boolean alternative, Logger logger) {
        if (StringUtils.isEmpty(value)) {
            return alternative;
        }

        try {
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            logger.warn(strings[74] + key + strings[75] + value);
            return alternative;
        }
    }

    /**
     * Continues a caller's transaction from a correlation header. The header's properties are
     * checked for a disabled flag, controller and account mismatches, and a different callee
     * application, which records cross-app data and stops. Exit points are then parsed and
     * validated for emptiness, ignored correlation, backend overflow and conflicts. Finally an
     * active transaction is created, loaded with header values and activated. Returns true only
     * when that activation happens.
     */
    public boolean startFromConfig(String strConfig) {
        if (StringUtils.isEmpty(strConfig)) {
            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[48] + strConfig);
        }

        // A transaction that completed on this thread is not continued.
        if (services.getTransactionStatus() != null && services.getTransactionStatus().isCompleted()) {
            logger.debug(strings[72]);
            return false;
        }

        // All header values below are read from this parsed property set by key.
        ClassNameConstants props = new ClassNameConstants(strConfig);

        String disabled = props.get(strings[68]);
        // An empty or missing value counts as not disabled.
        boolean txnDisabled = parseBooleanOr(strings[68], disabled, false, logger);
        if (txnDisabled) {
            logger.debug(strings[69]);
            TransactionMonitorAgentService.getTransactionMonitor().recordIgnoredTransaction(getEntryPointType(), getTransactionType());
            return false;
        }

        String controllerId = props.get(strings[63]);
        String accountId = props.get(strings[42]);
        String calleeAppName = props.get(strings[54]);
        String appName = services.getConfigurationChannel().getApplicationID();
        String lastExitPointName = props.get(strings[28]);
        // The named entry points come from a comma-separated style list parsed by splitList.
        List<String> entryPoints = splitList(lastExitPointName);
        List<ExitPointEntry> exitPoints = parseExitPoints(props);
        // The explicit flag changes how exit points are parsed, sequenced and correlated below.
        boolean explicit = StringUtils.parseBoolean(props.get(strings[19]), false);

        IConfigurationChannel config = services.getConfigurationChannel();
        if (config != null) {
            String controllerGUID = config.getControllerGUID();

            // A header from another controller is rejected when both GUIDs are non-empty and
            // differ; the warning event is sent once per controller id.
            if (controllerId != null && controllerId.length() > 0 && controllerGUID != null && controllerGUID.length() > 0 && !controllerId.equals(controllerGUID)) {
                String message = String.format(strings[59], config.getControllerGUID(), controllerId);
                reportOnce(controllerId, message);
                logger.debug(message);

                return false;
            }

            String accountGuid = config.getAccountGUID();
            // Same rejection for a differing account GUID when both are non-empty.
            if (accountId != null && accountId.length() > 0 && accountGuid != null && accountGuid.length() > 0 && !accountId.equals(accountGuid)) {
                String message = String.format(strings[30], config.getAccountGUID(), accountId);
                reportOnceForAccount(controllerId, message);
                logger.debug(message);
                return false;
            }
        }

        // Runs only when both application names are known; a different callee application never
        // continues the transaction here.
        if (calleeAppName != null && appName != null) {
            if (!calleeAppName.equals(appName)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[67] + appName + strings[65] + calleeAppName + "");
                }

                // Cross-app state is recorded only with an account id in the header and cross-app
                // correlation enabled.
                if (accountId != null && TransactionMonitorAgentService.isCrossAppCorrelationEnabled()) {

                    if (exitPoints.size() > 0) {
                        ExitPointEntry lastExitPoint = exitPoints.get(exitPoints.size() - 1);

                        String callNamePrefix = lastExitPoint.getName();
                        String callNameSuffix = null;

                        if (callNamePrefix.startsWith("")) {
                            callNameSuffix = callNamePrefix.substring("".length());
                            callNamePrefix = null;
                        }

                        // Records the breadcrumb before any backend staleness check;
                        // addCorrelation keeps the first breadcrumb per transaction state.
                        addCorrelation(calleeAppName, lastExitPoint, props, config, explicit);

                        TransactionExitPointType et = lastExitPoint.getType();
                        // JMS, .NET messaging and RabbitMQ exits are treated as message calls and
                        // skip the backend check.
                        boolean messageType = et == TransactionExitPointType.JMS || et == TransactionExitPointType.DOTNETMessaging || et == TransactionExitPointType.RABBITMQ;

                        if (!explicit && !messageType) {
                            String lastCallToken = props.get(strings[27]);

                            if (lastCallToken != null &&
                                    (StringUtils.contentEquals(callNamePrefix, (CharSequence) strings[23])
                                            || !StringUtils.isSame(callNameSuffix, appName))) {

                                // The last call token must parse as a long, or Long.parseLong
                                // throws a NumberFormatException.
                                ComponentId beIdTag = new ComponentId(Long.parseLong(lastCallToken));

    							// A backend that is stale and not already pending is logged,
    							// marked pending and touched, so the next header for it skips this
    							// step.
    							if ((!exitCallRegistry.isPendingBackend(beIdTag))
    									&& (exitCallRegistry.isBackendStale(beIdTag))) {

    								String localErrorMsg = String.format(
    										strings[40],
    										callNamePrefix, callNameSuffix, appName, beIdTag);
    								logger.info(localErrorMsg);

    								exitCallRegistry.markPendingBackend(beIdTag.getId());

    								exitCallRegistry.touchBackend(beIdTag);
                                }
                            }
                        }
                    }

                    // Request data, correlation data and the snapshot flag go onto the thread's
                    // transaction state, not onto a new transaction.
                    TransactionState txnState = services.getTransactionState();
                    String requestData = props.get(strings[32]);

                    if (requestData != null) {
                        txnState.setRequestData(requestData);

                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format(strings[70], requestData, calleeAppName));
                        }
                    }

                    String correlation = props.get(strings[35]);

                    if (correlation != null) {
                        txnState.setCorrelationData(correlation);

                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format(strings[64], correlation, calleeAppName));
                        }
                    }

                    String snapshotsStr = props.get(strings[34]);
                    boolean snapshots = parseBooleanOr(strings[34], snapshotsStr, false, logger);

                    txnState.setSnapshotsEnabled(snapshots);

                    if (snapshots) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[44]);
                        }
                    }

                }

                // Returns false after recording the cross-app state; the callee's own discovery
                // handles the call.
                return false;
            }
        } else {
            // With either application name unknown, the mismatch check is skipped and processing
            // continues after the error is logged.
            logger.error(strings[61] + strConfig + strings[33] +
                    strings[57] + appName + strings[65] +
                    calleeAppName + "");
        }

        String preferredTypesContent = props.get(strings[56]);
        String preferredNamesContent = props.get(strings[47]);
        String preferredSubTypesContent = props.get(strings[41]);

        String lastExitPointNameAlternative = props.get(strings[66]);
        String lastExitPointTypesAlternative = props.get(strings[73]);
        String lastExitPointSubTypesAlternative = props.get(strings[49]);
        String correlationType = props.get(strings[62]);

        // Each list is parsed by splitList and passed to createActiveTransaction as a preference
        // list.
        List<String> exitPointTypes = splitList(preferredTypesContent);
        List<String> exitPointNames = splitList(preferredNamesContent);
        List<String> exitPointSubTypes = splitList(preferredSubTypesContent);
        List<String> entryPointTypes = splitList(lastExitPointNameAlternative);
        List<String> exitPointTypesAlternative = splitList(lastExitPointTypesAlternative);

        String backendName = props.get(strings[31]);
        // A non-empty backend name means the header names a backend to append as an exit point.
        boolean backendAppend = !StringUtils.isEmpty(backendName);

        // With no exit points and no backend to append there is nothing to link, so the
        // transaction is counted as ignored.
        if (exitPoints.size() == 0 && !backendAppend) {
            logger.info(strings[52] + strConfig + strings[45]);
            services.recordIgnoredTransaction(getEntryPointType(), getTransactionType());
            return false;
        }

        if (services.isCorrelationIgnored(exitPoints, correlationType)) {
            return false;
        }

        // Exit call sequence numbers are advanced only for implicit headers without a backend
        // name.
        if (!explicit && !backendAppend) {
            ExitCallTracker2.updateSequenceFromExitPoint(exitPoints);
        }

        // A header whose last exit backend has overflowed is ignored.
        if (isBackendOverflow(props)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[43] + CollectionUtil.toDisplayString(exitPoints));
            }
            services.recordIgnoredTransaction(getEntryPointType(), getTransactionType());
            return false;
        }

        if (hasCorrelationConflict(exitPoints)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[51] + CollectionUtil.toDisplayString(exitPoints));
            }
            return false;
        }

        // Appended only after the conflict check, so the check sees only the header's own exit
        // points.
        if (backendAppend) {
            appendExitPoint(exitPoints, backendName);
        }

        if (!services.isSuspended()) {
            if (services.getConfigurationChannel().isInitializedAndAgentEnabled()) {
                com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 txnCtx =
                        services.createActiveTransaction(
                                exitPointTypes,
                                exitPointNames,
                                exitPointSubTypes,
                                entryPointTypes,
                                exitPointTypesAlternative,
                                entryPoints,
                                getTransactionType(),
                                getEntryPointType(),
                                exitPoints);

                // The monitor may refuse to create the transaction, in which case false is
                // returned and nothing is activated.
                if(txnCtx == null)
                	return false;

                txnCtx.setExplicit(explicit);

                // Forcing needs the exact text "true"; unlike parseBooleanOr, other cases of that
                // word do not match.
                if (lastExitPointSubTypesAlternative != null && Boolean.TRUE.toString().equals(lastExitPointSubTypesAlternative)) {
                    txnCtx.setForced(true);
                }


                String timeoutStr = props.get(strings[36]);
                // The timeout setting changes only when the header carries it; otherwise the
                // transaction's default stays.
                if (timeoutStr != null) {
                    txnCtx.setTimeoutEnabled(StringUtils.parseBoolean(timeoutStr, false));
                }

                String requestData = props.get(strings[32]);

                String snapshotsStr = props.get(strings[34]);
                boolean snapshots = parseBooleanOr(strings[34], snapshotsStr, false, logger);

                String sendHttpPayloadFlag = props.get(strings[53]);
                boolean sendHttpPayload = parseBooleanOr(strings[53], sendHttpPayloadFlag, false, logger);

                String trackingModeStr = props.get(strings[39]);
                boolean trackingMode = parseBooleanOr(strings[39], trackingModeStr, false, logger);

                String correlationStr = props.get(strings[38]);
                if (correlationStr != null) {
                    txnCtx.setMarker(correlationStr);
                }

                txnCtx.setRequestData(requestData);
                String correlationData = props.get(strings[35]);
                txnCtx.setCorrelationData(correlationData);
                // The raw header text is kept on the transaction alongside the parsed values.
                txnCtx.setRawHeader(strConfig);


                    // Request data is propagated through the demarcator context only when the new
                    // instrumentation is off.
                    if (!isNewInstrumentationEnabled()) {
                        TransactionMonitorAgentService.getDemarcatorContext().propagate(txnCtx, requestData);
                    }


                if (logger.isDebugEnabled()) {
                    logger.debug(strings[50] + props.get(strings[38]));
                }

                if (snapshots) {
                    txnCtx.setSnapshotsEnabled(true);
                }

                // Payload sending and tracking mode are honored only while hotspot settings are
                // enabled.
                if (HotspotSettings.enabled) {
                    if (sendHttpPayload) {
                        if (logger.isDebugEnabled())
                            logger.debug(strings[60] + txnCtx.toString());
                        txnCtx.setSendHttpPayload(true);
                    }

                    if (trackingMode) {
                        if (logger.isDebugEnabled())
                            logger.debug(strings[37] + txnCtx.toString());
                        txnCtx.setTrackingMode(true);
                    }
                }

                // Activated after all header values are applied.
                services.activate(txnCtx);

                if (logger.isDebugEnabled()) {
                    logger.debug(strings[58] + preferredTypesContent + "" + lastExitPointName + "");
                    logger.debug(strings[46] + ExitCallProperties.buildExitCallData(exitPoints));
                    logger.debug(strings[55] + requestData + "");
                    logger.debug(strings[71] + snapshots + "");
                }

                return true;
            }
        }

        services.abandonTransaction();
        return false;
    }

    /**
     * Sends the warning event only the first time a key is seen; later calls with the same key do
     * nothing.
     */
    private void reportOnce(String controllerId, String message) {
        if (!reportedNames.contains(controllerId)) {
            CollectionUtil.add(reportedNames, controllerId);
            sendWarningEvent(message);
        }
    }

    private void reportOnceForAccount(String accountId, String message) {
        if (!reportedAccounts.contains(accountId)) {
            CollectionUtil.add(reportedAccounts, accountId);
            sendWarningEvent(message);
        }
    }


    /**
     * Sends a WARN agent event stamped with the current time, through the monitor's agent binding
     * and the agent configuration source.
     */
    private void sendWarningEvent(String message) {
        AgentEventData ae = new AgentEventData(
                Clock.now(),
                NotificationSeverity.WARN,
                EventType.AGENT_EVENT,
                null,
                message);

        ae.setSubType(strings[9]);
        ConfigSource config = AgentConfiguration.getConfigSource();
        AgentEventSender aes =
                new AgentEventSender(ae,
                        (AgentBinding) services.getAgentBinding(),
                        config);

        aes.send();
    }

    /**
     * An empty last-exit token means no backend to check; otherwise it is parsed as a backend id
     * and checked for overflow.
     */
    private boolean isBackendOverflow(ClassNameConstants props) {
        String lastExitToken = props.get(strings[27]);
        if (StringUtils.isEmpty(lastExitToken)) {
            return false;
        }

        long beId = StringUtils.parseLong(lastExitToken);
        return services.isBackendOverflowed(beId);
    }

    /**
     * Adds the named backend to the exit chain. An empty list gets a new entry; a last entry
     * waiting for a link gets the name as its linked name; otherwise a new entry is appended. With
     * single-pass mode off, each case returns after its one change.
     */
    private void appendExitPoint(List<ExitPointEntry> exitPoints, String backendName) {
        boolean stop = AgentFlags.singlePass;
        if (!StringUtils.isEmpty(backendName)) {
            if (exitPoints.isEmpty()) {
                exitPoints.add(new ExitPointEntry(TransactionMonitorAgentService.getLocalComponentName(), backendName, (String) null, (TransactionExitPointType) null));
                if (!stop) {
                    return;
                }
            }
            ExitPointEntry lastExitPoint = exitPoints.get(exitPoints.size() - 1);
            if (lastExitPoint.isLinkPending()) {
                lastExitPoint.setLinkedName(backendName);
                if (!stop) {
                    return;
                }
            }
            exitPoints.add(new ExitPointEntry(TransactionMonitorAgentService.getLocalComponentName(), backendName, (String) null, (TransactionExitPointType) null));
        }
    }

    /**
     * Defers to CorrelationHelper's limit on the exit chain.
     */
    protected boolean hasCorrelationConflict(List<ExitPointEntry> exitPoints) {
        return CorrelationHelper.exceedsLimit(exitPoints);
    }

    /**
     * Builds exit point entries from parallel lists of names, types, subtypes and tokens taken
     * from the header. Names and tokens must have equal length, or a warning is logged and an
     * empty list returned; types are read at the same index. A missing subtype list falls back to
     * the type's name. When parent tracking or the new instrumentation is on, entry i is linked to
     * the caller map's key i+1, so the third entry (i=2) takes key 3.
     */
    protected List<ExitPointEntry> parseExitPoints(ClassNameConstants props) {
        boolean stop = AgentFlags.singlePass;

        // A thread-safe list, since appendExitPoint and the created transaction may keep using it.
        List<ExitPointEntry> exitPoints = new ThreadSafeList<ExitPointEntry>();

        List<String> exitPointNames = splitList(props.get(strings[17]));
        List<String> exitPointTypes = splitList(props.get(strings[16]));
        List<String> exitPointSubTypes = splitList(props.get(strings[22]));
        List<String> exitPointTokens = splitList(props.get(strings[20]));

        Map<Integer, String> parents = null;
        boolean newInstrumentationEnabled = isNewInstrumentationEnabled();
        if (newInstrumentationEnabled || kernel.isParentTrackingEnabled()) {
            parents = parseCallerMap(props.get(strings[18]));
        }

        if (exitPointNames.size() != exitPointTokens.size()) {
            logger.warn(strings[21] + StringUtils.join(exitPointNames) +
                    strings[15] + StringUtils.join(exitPointTokens));

            return exitPoints;
        }

        for (int i = 0; i < exitPointNames.size(); i++) {

            TransactionExitPointType exitPointType = ConstantKeys.enumValueOf(TransactionExitPointType.class, exitPointTypes.get(i));
            String exitPointName = exitPointNames.get(i);
            String exitPointToken = exitPointTokens.get(i);

            String subType;
            if (exitPointSubTypes.isEmpty()) {
                subType = ConstantKeys.nameOf(exitPointType, exitPointType);
                if (stop) {
                    subType = exitPointSubTypes.get(i);
                }
            } else {
                subType = exitPointSubTypes.get(i);
            }

            ExitPointEntry entry = new ExitPointEntry(exitPointName, exitPointToken, exitPointType, subType);
            if (kernel.isParentTrackingEnabled() || newInstrumentationEnabled) {
                if (parents != null) {
                    entry.setLinkedName(parents.get(i + 1));
                }
            }

            exitPoints.add(entry);

            if (stop) {
                break;
            }
        }

        final String lastExit = props.get(strings[19]);
        // An explicit header adds one more entry, named by the last token with the local component
        // name as its token, and typed by the last type and subtype.
        if (StringUtils.parseBoolean(lastExit, false)) {
            String parentType = exitPointTypes.get(exitPointTypes.size() - 1);
            TransactionExitPointType lastExitPointType = ConstantKeys.enumValueOf(
                    TransactionExitPointType.class,
                    parentType);
            String subType;
            if (exitPointSubTypes.isEmpty()) {
                subType = parentType;
                if (stop) {
                    subType = exitPointSubTypes.get(exitPointSubTypes.size() - 1);
                }
            } else {
                subType = exitPointSubTypes.get(exitPointSubTypes.size() - 1);
            }
            String parentName = exitPointTokens.get(exitPointTokens.size() - 1);
            ExitPointEntry lastExitPoint = new ExitPointEntry(parentName, TransactionMonitorAgentService.getLocalComponentName(),
                    lastExitPointType,
                    subType);
            exitPoints.add(lastExitPoint);
        }

        return exitPoints;
    }

    public boolean isNewInstrumentationEnabled() {
        return TransactionMonitorAgentService.newInstrumentationEnabled;
    }

    /**
     * All list-valued header fields are split by the shared string utility.
     */
    protected static List<String> splitList(String line) {
        return StringUtils.splitList(line);
    }

    /**
     * Decodes the caller map that links exit entries to their parents, keyed from 1.
     */
    private Map<Integer, String> parseCallerMap(String input) {
        return ExitCallMapCodec.decode(input);
    }

    /**
     * Listeners are added to and removed from the monitor's registry, not stored here.
     */
    public void addRegistryListener(RegistryListener l) {
        services.getRegistry().addListener(l);
    }

    public void removeRegistryListener(RegistryListener l) {
        services.getRegistry().removeListener(l);
    }

    /**
     * Records a cross-app breadcrumb on the thread's transaction state, at most once, because an
     * existing breadcrumb returns at once. It requires header tokens, a known controller version
     * that passes the version gate, and a non-empty response header. The call type is ASYNC for
     * Java async or messaging exits and SYNC otherwise.
     */
    public static void addCorrelation(String calleeAppName, ExitPointEntry lastExitPoint, ClassNameConstants props, IConfigurationChannel config, boolean explicit) {
        boolean stop = AgentFlags.singlePass;

        TransactionState correlation = TransactionMonitorAgentService.getTransactionMonitor().getTransactionState();
        if (correlation.getCrossAppCorrelation() != null) {
            return;
        }

        Version controllerVersion = config.getControllerVersion();
        TransactionExitPointType transactionExitPointType = lastExitPoint.getType();

        List<String> exitPointTokens = splitList(props.get(strings[20]));

        if (exitPointTokens.size() > 0) {
            String lastToken = exitPointTokens.get(exitPointTokens.size() - 1);
            // Because && binds tighter than ||, messaging exit types count as async even when the
            // header is not explicit.
            boolean isJavaAsync = explicit && lastToken.startsWith(strings[23]) && lastToken.endsWith(strings[26]) || transactionExitPointType == TransactionExitPointType.JMS || transactionExitPointType == TransactionExitPointType.DOTNETMessaging || transactionExitPointType == TransactionExitPointType.RABBITMQ;
            if(controllerVersion != null) {
                // For example, a controller at 4.0.5 accepts only async calls, while 4.1.0 or
                // later accepts any call.
                if (controllerVersion.isAtLeast(VERSION_4_1_0) || (isJavaAsync && controllerVersion.isAtLeast(VERSION_4_0_3))) {
                    List<String> exitPointNames = splitList(props.get(strings[17]));

                    if (exitPointNames.size() > 0) {
                        String exitPointName = exitPointNames.get(exitPointNames.size() - 1);
                        String responseHeader = props.get(strings[28]);

                        boolean isAsyncCall = responseHeader != null && !responseHeader.equals("");
                        if (isAsyncCall) {
                            CrossAppBreadCrumb.CallType callType = isJavaAsync ? CrossAppBreadCrumb.CallType.ASYNC : CrossAppBreadCrumb.CallType.SYNC;

                            String token;
                            // A delimited async token is used as the breadcrumb token itself;
                            // otherwise the last call token from the header is used.
                            if (lastToken.startsWith(strings[23]) && lastToken.endsWith(strings[26])) {
                                token = lastToken;
                                if (stop) {
                                    token = props.get(strings[27]);
                                }
                            } else {
                                token = props.get(strings[27]);
                            }

                            CrossAppBreadCrumb corr = new CrossAppBreadCrumb(calleeAppName, token, transactionExitPointType, lastExitPoint.getSubType(), exitPointName, responseHeader, config.getComponentIDString(), callType);

                            // Stored on the thread's transaction state, which makes every later
                            // call return at the first check.
                            correlation.setCrossAppCorrelation(corr);
                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format(strings[24], corr));
                            }

                            if (!stop) {
                                return;
                            }
                        }

                        // Reached when no response header is present, or in single-pass mode even
                        // after recording.
                        logger.warn(strings[25]);
                    }
                }
            }
        }
    }

    /**
     * Text fragments used as header property keys and log message parts, indexed by position
     * throughout the class and built once at class initialization.
     */
    private static final String[] strings = new String[] {
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor("")),
            xorDecode(toCharArrayXor(""))
    };

    static {
        // Static initializers run in textual order, so the strings table is already built when
        // this block runs.
        logger = Logger.getLogger(xorDecode(toCharArrayXor("")));
        VERSION_4_1_0 = new Version(4, 1, 0);
        VERSION_4_0_3 = new Version(4, 0, 3);

        // Wrapped as synchronized collections because discovery runs on many request threads at
        // once.
        reportedNames = CollectionUtil.synchronizedCollection(new HashSet<String>());
        reportedGuids = CollectionUtil.synchronizedCollection(new HashSet<String>());
        reportedAccounts = CollectionUtil.synchronizedCollection(new HashSet<String>());
    }

    /**
     * Copies the input to a char array; a single-character input is also XORed with one fixed
     * value before xorDecode.
     */
    private static char[] toCharArrayXor(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 46;
        }

        return chars;
    }

    /**
     * Rewrites the array in place, XORing each character with one of five keys chosen by its
     * position modulo 5, and returns the interned string.
     */
    private static String xorDecode(char[] input) {
        for (int i = 0, charsLength = input.length; i < charsLength; i++) {
            switch (i % 5) {
                case 0:
                    input[i] ^= 70;
                    break;
                case 1:
                    input[i] ^= 43;
                    break;
                case 2:
                    input[i] ^= 87;
                    break;
                case 3:
                    input[i] ^= 23;
                    break;
                default:
                    input[i] ^= 46;
                    break;
            }
        }
        return new String(input).intern();
    }
}
