/*
 * Base class for agent interceptors that turn an instrumented outbound call into a backend
 * identity and attach it to an ExitCall. onExitCall picks a BackendDiscovery, builds a key string
 * from runtime values, and passes the key to recordExitCall. There are two ways to pick: the first
 * default definition with a key from the subclass, or the first listed definition whose match
 * conditions hold. recordExitCall looks the key up in the static ExitCallRegistry by name, then by
 * alternate name, then by identifying properties; it caches each hit under the key and otherwise
 * hands the call to assignOverflowBackend. Subclasses supply the exit point type, identifying
 * properties, display name and each runtime value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractKeyedEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.collections.ObjectUtils;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractExitCallInterceptor implements ExitCallResult {

    /**
     * Shared by every subclass; recordExitCall reads its effective level once per call to decide
     * on trace and debug output.
     */
    protected static final Logger logger = Logger.getLogger(xorCharsToString(stringToXorChars("")));
    // Sentinel for values that resolved to null; compared by reference.
    public static final String placeholder = xorCharsToString(stringToXorChars(""));
    /**
     * The same static instance is the starting matchState of every interceptor until
     * updateMatchState installs one built from actual definitions.
     */
    public static final ExitCallManager defaultState = new ExitCallManager();
    private static final String emptyString = "";
    /**
     * Assigned as a whole by updateMatchState; volatile, so threads running onExitCall see the
     * newest instance without locking.
     */
    protected volatile ExitCallManager matchState = defaultState;
    /**
     * The definition this interceptor was built for. createRuntimeValueArray reads its resolver
     * count, so it must be non-null wherever that method runs; the no-argument constructor leaves
     * it null.
     */
    private final BackendDiscovery definition;
    /**
     * Static, so one registry is shared by all interceptors; filled lazily by getCache or set
     * directly by setCache.
     */
    private static ExitCallRegistry exitCallCache;
    /**
     * Source of the signature cache; when null, loadKeys always returns null and storeKeys does
     * nothing.
     */
    private final TransactionMonitor agentCache;
    /**
     * Runtime values keyed by getCacheKey, filled by initCachedKeys; interceptors that share a
     * cache key end up holding the same array.
     */
    protected String[] cachedKeys = null;

    /**
     * A null default makes initCachedKeys return at once, so the signature cache is used only by
     * subclasses that override this.
     */
    public String getCacheKey() {
        return null;
    }

    protected AbstractExitCallInterceptor() {
        this(TransactionMonitorAgentService.getTransactionMonitor(), null);
    }

    protected AbstractExitCallInterceptor(BackendDiscovery definition) {
        this(TransactionMonitorAgentService.getTransactionMonitor(), definition);
    }

    public AbstractExitCallInterceptor(TransactionMonitor agAgentCache, BackendDiscovery definition) {
        agentCache = agAgentCache;
        this.definition = definition;
    }

    /**
     * Builds a fresh state on every call. The third argument is true only when defs holds exactly
     * one definition whose resolvers match this interceptor's own definition, as decided by
     * isSameSignature.
     */
    public void updateMatchState(List<BackendDiscovery> defs, boolean isEnabled) {
        this.matchState = new ExitCallManager(isEnabled, defs, matchesDefinitions(defs, definition));
    }


    /**
     * One slot per identity resolver, all null. buildIdentifier, matchesDefinition and
     * collectProperties read a null slot as not yet resolved and fill it on demand.
     */
    public String[] createRuntimeValueArray() {
        return new String[definition.getIdentityResolvers().length];
    }

    protected BackendDiscovery getDefinition() {
        return definition;
    }

    /**
     * Supplies the registry key on the default-definition path of onExitCall, where no key is
     * built from resolvers.
     */
    public abstract String getOldFashionedCacheKey(ExitCall entry, Object invokedObject);

    /**
     * Resolves the backend for one exit call and writes the result into exitCall. Any Throwable
     * thrown during the lookups is logged as a warning and goes no further, so a resolution
     * failure does not reach the instrumented call. An empty or null key, which buildIdentifier
     * returns when nothing resolved, ends the call before any lookup.
     */
    public void recordExitCall(Object invokedObject, String invokedMethod, String invokedMethodName, Object[] params,
                               Throwable exception, Object result, ExitCall exitCall, String cacheKey) {

        if (StringUtils.isEmpty(cacheKey)) {
            return;
        }
        // Level.X.isGreaterOrEqual(level) is true when the effective level is X or finer. With the
        // level at TRACE both flags are true; at DEBUG only isDebug; at INFO neither.
        Level level = logger.getEffectiveLevel();
        final boolean isDebug = Level.DEBUG.isGreaterOrEqual(level);
        final boolean isTrace = Level.TRACE.isGreaterOrEqual(level);
        ExitCallRegistry cache = getCache();

        if (isTrace) {
            logger.trace(strings[41] + cacheKey);
        }

        try {
            // Fastest path: a backend already cached under this key copies its backend id and
            // component id onto the exit call.
            AbstractKeyedEntry exitByNameEntry = cache.getBackendByName(cacheKey);
            if (isTrace) {
                logger.trace(strings[31] + exitByNameEntry + "");
            }
            if (exitByNameEntry != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[36] + cacheKey + strings[43] + exitByNameEntry);
                }
                exitCall.setBackendEntry(exitByNameEntry);
                exitCall.setBackendId(exitByNameEntry.getBackendId());
                exitCall.setComponentId(exitByNameEntry.getComponentId());
                return;
            }

            // A hit by alternate name sets only the alternate backend id; backend and component
            // ids stay unset.
            AbstractKeyedEntry exitByAltNameEntry = cache.getBackendByAltName(cacheKey);
            if (isTrace) {
                logger.trace(strings[34] + exitByAltNameEntry + "");
            }
            if (exitByAltNameEntry != null) {
                exitCall.setBackendEntry(exitByAltNameEntry);
                exitCall.setAlternateBackendId(exitByAltNameEntry.getAlternateBackendId());
                return;
            }

            // Both maps are computed only when neither cached lookup hit. Extra properties are
            // null unless a subclass overrides generateExtraProperties.
            Map<String, String> identifyingProperties = resolveIdentifyingProperties(invokedObject, invokedMethod, invokedMethodName, params, exception, result, exitCall);
            Map<String, String> extraProperties = generateExtraProperties(invokedObject, invokedMethod, invokedMethodName, params, exception, result, exitCall);

            if (isDebug) {
                logger.debug(strings[39] + identifyingProperties);
            }

            AbstractKeyedEntry newof = null;
            // Without identifying properties nothing is attached to the exit call; the outcome is
            // only logged.
            if (identifyingProperties != null) {
                // The display name is given an empty context map from CollectionUtil.createMap.
                final String displayName = generateDisplayName(invokedObject, invokedMethod, invokedMethodName, params, exception, result, exitCall, identifyingProperties, CollectionUtil.createMap());

                if (isDebug) {
                    logger.debug(strings[44] + displayName);
                }

                ExitCallInfo exitCallInfo = new ExitCallInfo(getExitPointType(), identifyingProperties, extraProperties);
                exitCallInfo.setDisplayName(displayName);
                exitCallInfo.setExitPointSubtype(getExitPointSubtype());

                // A registry match counts only when it has a primary key. It is then stored under
                // cacheKey, so the next call with the same key is answered by getBackendByName
                // above.
                newof = cache.getBackendByExitCall(exitCallInfo);
                if (newof != null && newof.getPrimaryKey() != null) {
                    logger.info(strings[42] + cacheKey + strings[37] + newof.getPrimaryKey());
                    cache.putBackendByName(cacheKey, newof);
                    exitCall.setBackendEntry(newof);
                    exitCall.setBackendId(newof.getBackendId());
                    exitCall.setComponentId(newof.getComponentId());
                    return;
                }

                // Second chance: a resolved backend with an alternate key is cached by alternate
                // name, so later calls with this key stop at getBackendByAltName.
                AbstractKeyedEntry entry = cache.getResolvedBackend(exitCallInfo);
                if (entry != null && entry.getAlternateKey() != null) {
                    logger.info(strings[32] + cacheKey + strings[35] + entry);
                    cache.putBackendByAltName(cacheKey, entry);
                    exitCall.setBackendEntry(entry);
                    exitCall.setAlternateBackendId(entry.getAlternateBackendId());
                    return;
                }

                if (isDebug) {
                    logger.debug(strings[33] + exitCallInfo + "");
                }
                // With no match, the exit call carries the collected info, and the registry is
                // asked to place it through assignOverflowBackend under this key.
                exitCall.setExitCallInfo(exitCallInfo);

                cache.assignOverflowBackend(exitCallInfo, cacheKey);
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info(strings[38]);
                }
                if (isDebug) {
                    logger.debug(strings[38]);
                }
            }

        }
        catch (Throwable exc) {
            logger.warn(strings[40], exc);
        }
    }

    /**
     * Unsynchronized lazy fetch; a null passed to setCache makes the next call fetch from the
     * transaction monitor again.
     */
    public static ExitCallRegistry getCache() {
        if (exitCallCache == null) {
            // Lazily fetch the registry from the transaction monitor.
            exitCallCache = TransactionMonitorAgentService.getTransactionMonitor().getExitCallManager().getStore();
        }
        return exitCallCache;
    }

    public static void setCache(ExitCallRegistry cache) {
        exitCallCache = cache;
    }


    /**
     * Picks where identifying properties come from. With no definitions, or with the default
     * definition, the subclass generator is used. Otherwise collectProperties runs with a fresh
     * value array over the definition that selectDefinition stored on the exit call during
     * onExitCall.
     */
    private Map<String, String> resolveIdentifyingProperties(Object invokedObject, String invokedMethod, String invokedMethodName, Object[] params, Throwable exception, Object result, ExitCall exitCall)
            throws Exception {

        if (matchState.getDefinitions() != null) {
            if (matchState.isDefaultDefinition()) {
                return generateIdentifyingProperties(invokedObject, invokedMethod, invokedMethodName, params, exception, result, exitCall);
            } else {
                return collectProperties(createRuntimeValueArray(), exitCall.getBackendDefinition(), exitCall, invokedObject);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[46]);
            }
            return generateIdentifyingProperties(invokedObject, invokedMethod, invokedMethodName, params, exception, result, exitCall);
        }
    }

    /**
     * Always true in this class; subclasses can override.
     */
    public boolean isEnabled() {
        return true;
    }

    protected abstract String generateDisplayName(Object invokedObject, String invokedMethod, String invokedMethodName, Object[] params, Throwable exception, Object result, ExitCall exitCall, Map<String, String> identifyingProperties, Map<String, String> contextValues);

    protected abstract TransactionExitPointType getExitPointType();

    /**
     * Passes the same exit point type as both arguments of ConstantKeys.resolveSubtype.
     */
    protected String getExitPointSubtype() {
        return ConstantKeys.resolveSubtype(getExitPointType(), this.getExitPointType());
    }

    protected abstract Map<String, String> generateIdentifyingProperties(Object invokedObject, String invokedMethod, String invokedMethodName, Object[] params, Throwable exception, Object result, ExitCall exitCall)
            throws Exception;

    /**
     * Null by default, which reaches ExitCallInfo as null extra properties.
     */
    protected Map<String, String> generateExtraProperties(Object invokedObject, String invokedMethod, String invokedMethodName, Object[] params, Throwable exception, Object result, ExitCall exitCall)
            throws Exception {
        return null;
    }

    public abstract String getRuntimeValue(ExitCallKey key, ExitCall exitCall, Object invokedObject);

    /**
     * Only collectProperties calls this indirection; buildIdentifier and matchesDefinition call
     * getRuntimeValue directly, so overriding this affects property collection alone.
     */
    public String resolveRuntimeValue(ExitCallKey key, ExitCall exitCall, Object invokedObject) {
        return getRuntimeValue(key, exitCall, invokedObject);
    }


    /**
     * Entry point per intercepted call. It chooses a definition and a key and then records the
     * exit call. If no definition matches, it returns without recording anything.
     */
    public void onExitCall(Object invokedObject, String invokedMethod, String invokedMethodName, Object[] params, Throwable exception, Object result, ExecutionContext invockedState, ExitCall exitCallDef) {
        String runtimeKey = null;
        BackendDiscovery myDefinition;
        // The default path needs a non-empty definition list. It always takes the first definition
        // and lets the subclass build the key.
        if (matchState.isDefaultDefinition() && !matchState.getDefinitions().isEmpty()) {
            runtimeKey = getOldFashionedCacheKey(exitCallDef, invokedObject);
            myDefinition = matchState.getDefinitions().get(0);
            exitCallDef.setBackendDefinition(myDefinition);
        } else {
            // The same array goes to selectDefinition and buildIdentifier, so values resolved
            // while matching are reused when the key is built instead of being fetched again.
            String[] mySignature = createRuntimeValueArray();
            myDefinition = null;
            myDefinition = selectDefinition(matchState.getDefinitions(), mySignature, exitCallDef, invokedObject);

            if (myDefinition == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[10] + StringUtils.join(mySignature) + strings[11] + ClassLoaders.describe(this.getClass()));
                }
                return;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(strings[8] + myDefinition.getName() +
                        strings[7] + StringUtils.join(mySignature) +
                        strings[11] + ClassLoaders.describe(this.getClass()));
            }
            runtimeKey = buildIdentifier(myDefinition, mySignature, exitCallDef, invokedObject);
        }

        // A null key skips recording. When AgentCounters.mode is zero, recording ends the call, so
        // the trace line below runs only when no key was built or mode is nonzero.
        if (runtimeKey != null) {
            recordExitCall(invokedObject, invokedMethod, invokedMethodName, params, exception, result, exitCallDef, runtimeKey);
            if (AgentCounters.mode == 0) {
                return;
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace(strings[6] + exitCallDef + strings[9] + MethodExecutionEnvironment.toString(invokedObject, invokedMethod, invokedMethodName, params));
        }
    }


    /**
     * Returns null when there is no transaction monitor or nothing is stored under key.
     */
    protected String[] loadKeys(String key) {
        if (agentCache != null) {
            return agentCache.getSignatureCache().getEntries().get(key);
        }
        return null;
    }

    protected void storeKeys(String key, String[] signature) {
        if (agentCache != null) {
            agentCache.getSignatureCache().getEntries().put(key, signature);
        }
    }

    /**
     * Reuses an array already stored under the cache key, so interceptors with equal keys share
     * one array; otherwise creates an empty one and publishes it. Does nothing for a null or empty
     * key.
     */
    protected void initCachedKeys() {
        String cacheKey = getCacheKey();
        if (cacheKey == null || cacheKey.length() == 0) {
            return;
        }
        cachedKeys = loadKeys(cacheKey);
        if (cachedKeys == null) {
            cachedKeys = createRuntimeValueArray();
            storeKeys(cacheKey, cachedKeys);
        }
    }

    /**
     * Requires initCachedKeys to have filled cachedKeys. A null value is stored as placeholder, so
     * the slot reads as resolved and is not fetched again while still being skipped as a value;
     * the placeholder is also what gets returned. The array is re-stored on every write.
     */
    protected String setCachedKey(int index, String key) {
        cachedKeys[index] = key == null ? placeholder : key;
        storeKeys(getCacheKey(), cachedKeys);
        return cachedKeys[index];
    }

    /**
     * Sets the backend type on the exit call, then joins the optional definition name with each
     * displayable resolver's formatted value. Every value except the first is preceded by that
     * resolver's separator. With mode zero, no name prefix, and values db1 and 5432 where the
     * second resolver's separator is a colon, the result is db1:5432. With nothing resolved and no
     * prefix the result is empty, and recordExitCall then returns at once.
     */
    public String buildIdentifier(final BackendDiscovery definition, String[] runtimeSignature, ExitCall exitCall, Object obj) {
        int eax = AgentCounters.mode;
        if (definition == null) {
            return null;
        }

        exitCall.setBackend(definition.getBackendType());

        StringBuffer sb = new StringBuffer();
        boolean isFirst = true;

        if (definition.isNamePrefixed()) {
            sb.append(definition.getName());
            isFirst = false;
        }

        ExitCallKey[] keys = definition.getIdentityResolvers();
        for (int i = 0; i < keys.length; i++) {
            ExitCallKey key = keys[i];
            if (key != null && key.isDisplayable()) {
                // Slots already filled, for example by selectDefinition, are used as they are. A
                // failed lookup is logged and leaves the slot null, so that resolver adds nothing.
                if (runtimeSignature[i] == null) {
                    try {
                        runtimeSignature[i] = getRuntimeValue(key, exitCall, obj);
                    }
                    catch (Exception e) {
                        logger.warn(strings[12] + key.getName(), e);
                        runtimeSignature[i] = null;
                    }
                }

                // The placeholder is compared by reference and counts as no value.
                if (runtimeSignature[i] != null && runtimeSignature[i] != placeholder) {

                    if (isFirst) {
                        isFirst = false;
                        sb.append(key.format(runtimeSignature[i]));

                        if (eax != 0) {
                            sb.append(key.getSeparator());
                            sb.append(key.format(runtimeSignature[i]));
                        }
                    } else {
                        sb.append(key.getSeparator());
                        sb.append(key.format(runtimeSignature[i]));
                    }
                }
            }

            if (eax != 0) {
                break;
            }
        }

        return sb.toString();
    }


    /**
     * Returns the first definition in list order that has no match conditions or whose conditions
     * match, and records it on the descriptor. Earlier entries therefore win over later ones. A
     * null list is logged as a warning and yields null.
     */
    protected BackendDiscovery selectDefinition(List<BackendDiscovery> defs, String[] signature, ExitCall descriptor, Object obj) {
        BackendDiscovery mydef = null;
        if (defs == null) {
            logger.warn(strings[30]);
            return null;
        }

        for (BackendDiscovery def : defs) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[29] + def.toString());
            }
            boolean isDefnActive = def.hasMatchConditions();
            // Definitions without match conditions are accepted as they are.
            if (isDefnActive && (!isDefnActive || !matchesDefinition(signature, def, descriptor, obj))) {
                continue;
            }
            mydef = def;
            if (logger.isTraceEnabled()) {
                logger.trace(strings[27] + def.getName() +
                        strings[28] + ConstantKeys.resolveSubtype(getExitPointType(), getExitPointType()));
            }

            descriptor.setBackendDefinition(mydef);
            break;
        }
        return mydef;
    }


    /**
     * With mode zero, each non-null condition is tested in order against its slot's runtime value,
     * resolving empty slots on the way. The first failing test stops the loop. Slots without a
     * value are skipped rather than failing, yet at least one test must run. For conditions [A, B]
     * where slot 0 resolves to null and slot 1 to db1, which B accepts, the result is true; if
     * both slots are null it is false. signature must be at least as long as the condition array.
     */
    boolean matchesDefinition(String[] signature, BackendDiscovery definition, ExitCall exitCall, Object invokedObject) {
        int eax = AgentCounters.mode;
        boolean rc = true;
        boolean matched = false;
        StringMatch[] accs = definition.getMatchConditions();
        ExitCallKey[] keys = definition.getIdentityResolvers();

        for (int i = 0; i < definition.getMatchConditions().length; i++) {
            if (accs[i] != null || eax != 0) {
                if (signature[i] == null) {
                    resolve:
                    try {
                        // With mode zero a resolved value is kept by leaving the labelled block; a
                        // slot whose resolver is null falls through and is reset to null.
                        if (keys[i] != null) {
                            signature[i] = getRuntimeValue(keys[i], exitCall, invokedObject);
                            if (eax == 0) {
                                break resolve;
                            }
                        }

                        if (logger.isTraceEnabled()) {
                            logger.trace(strings[14]);
                        }
                        signature[i] = null;
                    }
                    catch (Exception ce) {
                        logger.warn(strings[13] + keys[i].getName());
                        signature[i] = null;
                    }
                }
                if (signature[i] != null && signature[i] != placeholder) {
                    // rc accumulates with AND, and matched records that at least one test ran,
                    // whatever its outcome.
                    rc = rc && accs[i].matchString(signature[i]);
                    if (!matched && rc) {
                        matched = true;
                    }
                    if (!rc && eax == 0) {
                        break;
                    }
                }
            }

            if (eax != 0) {
                break;
            }
        }

        // At least one condition must have been evaluated to count as a match.
        if (!matched) {
            return false;
        }
        return rc;
    }


    /**
     * Maps the definition's property names to formatted runtime values, index by index. It never
     * returns null, and an empty map is returned when definition is null.
     */
    public Map<String, String> collectProperties(String[] persistentSignature, BackendDiscovery definition, ExitCall exitCall, Object invokedObject) {
        final int eax = AgentCounters.mode;
        Map<String, String> prps = new HashMap<String, String>();

        if (definition == null) {
            return prps;
        }

        ExitCallKey[] keys = definition.getIdentityResolvers();
        for (int i = 0; i < keys.length; i++) {
            ExitCallKey actualKey = keys[i];

            putProperty:
            if (actualKey != null && actualKey.isDisplayable()) {
                String v = null;

                // Only empty slots are resolved into v and then formatted. A slot that arrives
                // pre-filled keeps v null, so its stored value is used below without formatting.
                if (persistentSignature[i] == null) {
                    try {
                        v = resolveRuntimeValue(actualKey, exitCall, invokedObject);
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[23] + actualKey.getName() +
                                    strings[15] + v);
                        }
                    }
                    catch (Exception ce) {
                        logger.warn(strings[20] + actualKey.getName()
                                + strings[16] + definition.getName() + strings[24], ce);
                        persistentSignature[i] = null;
                    }
                }

                if (v != null && v != placeholder) {
                    try {
                        persistentSignature[i] = actualKey.format(v);

                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[19] + actualKey.getName() +
                                    strings[17] + persistentSignature[i]);
                        }
                    }
                    catch (Exception ce) {
                        logger.warn(strings[26] + actualKey.getName() +
                                strings[16] + definition.getName() +
                                strings[24], ce);
                        persistentSignature[i] = null;
                    }
                }

                // With mode zero, a key whose name equals strings[25] is stored cut to 100
                // characters. Names equal to strings[21] or strings[18] are cut to 50, and all
                // other values are stored whole.
                if (persistentSignature[i] != null && persistentSignature[i] != placeholder) {
                    if (actualKey.getName().equals(strings[25])) {
                        prps.put(definition.getPropertyNames()[i], StringUtils.truncate(persistentSignature[i], 100));
                        if (eax == 0) {
                            break putProperty;
                        }
                    }

                    if (actualKey.getName().equals(strings[21])
                            || actualKey.getName().equals(strings[18])) {
                        prps.put(definition.getPropertyNames()[i], StringUtils.truncate(persistentSignature[i], 50));
                        if (eax != 0) {
                            prps.put(definition.getPropertyNames()[i], persistentSignature[i]);
                        }
                    } else {
                        prps.put(definition.getPropertyNames()[i], persistentSignature[i]);
                    }
                }
            }

            if (eax != 0) {
                break;
            }
        }

        // Ensures a non-empty result: when nothing resolved, the definition name is stored under
        // the strings[5] key, which formatDisplayName skips.
        if (prps.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[22] + definition.getName());
            }

            prps.put(strings[5], definition.getName());
        }
        return prps;
    }

    /**
     * Two definitions have the same signature only when the first has no name prefix and both have
     * resolver arrays of equal length. At each index both resolvers must be null, or both present
     * with equal names, the same displayable flag and equal parameter lists. The middle clause
     * below is true when exactly one of the two is displayable.
     */
    protected static boolean isSameSignature(BackendDiscovery persistDef, BackendDiscovery backedUpLD) {
        int eax = AgentCounters.mode;
        boolean rc = true;
        if (backedUpLD == null) {
            if (logger.isTraceEnabled()) {
                logger.trace(strings[1]);
            }
            return false;
        }

        if (persistDef.isNamePrefixed()) {
            return false;
        }

        final ExitCallKey[] efA = persistDef.getIdentityResolvers();
        ExitCallKey[] efB = backedUpLD.getIdentityResolvers();

        if (efB == null) {
            if (logger.isTraceEnabled()) {
                logger.trace(strings[0] + backedUpLD.getName());
            }
            return false;
        }

        if (efB.length != efA.length) {
            return false;
        }

        for (int i = 0; i < efB.length; i++) {

            if ((efB[i] != null) || (efA[i] != null) || (eax != 0)) {
                if (efB[i] == null && efA[i] != null) {
                    return false;
                }

                if (efB[i] != null && efA[i] == null) {
                    return false;
                }

                if (efB[i] != null) {

                    if (efA[i] == null) {
                        rc = false;
                        if (eax == 0) {
                            return rc;
                        }
                    }

                    final String labelA = efB[i].getName();
                    final String labelB = efA[i].getName();

                    if (!labelA.equals(labelB)
                            || (!efB[i].isDisplayable() || !efA[i].isDisplayable()) && (efB[i].isDisplayable() || efA[i].isDisplayable())
                            || !valuesEqual(efA[i], efB[i])
                            || !propertiesMatch(efA[i], efB[i])
                            || eax != 0) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[3] + backedUpLD.getName() + strings[2]);
                        }
                        rc = false;
                        if (eax == 0) {
                            return rc;
                        }
                    }
                }
            }

            if (eax != 0) {
                break;
            }
        }

        return rc;
    }

    /**
     * Null and empty parameter arrays count as equal; otherwise the parameter lists are compared
     * with ObjectUtils.areEqual.
     */
    private static boolean propertiesMatch(ExitCallKey efA, ExitCallKey efB) {
        if ((efB.getParameters() == null || efB.getParameters().length == 0) && (efA.getParameters() == null || efA.getParameters().length == 0)) {
            return true;
        }
        return ObjectUtils.areEqual(efA.getParameterList(), efB.getParameterList());
    }


    private static boolean valuesEqual(ExitCallKey efA, ExitCallKey efB) {
        return ObjectUtils.areEqual(efA.getParameterList(), efB.getParameterList());
    }

    /**
     * True only for a list of exactly one definition whose signature equals defBs. Null, empty and
     * multi-entry lists all give false.
     */
    public static boolean matchesDefinitions(List<? extends BackendDiscovery> defAs, BackendDiscovery defBs) {
        if (defAs == null || defAs.isEmpty()) {
            if (logger.isTraceEnabled()) {
                logger.trace(strings[45]);
            }
            return false;
        }

        if (defAs.size() > 1) {
            return false;
        }

        BackendDiscovery defA = defAs.get(0);

        return isSameSignature(defA, defBs);
    }


    /**
     * With mode zero, the result starts with the definition name when it is prefixed. Each key's
     * property value follows, except the strings[5] key. The first value is appended bare; each
     * later one is preceded by signature[i] when present, else by getSeparator(). For keys [host,
     * port] with values db1 and 5432, a null signature and the empty default separator give
     * db15432; a subclass separator of a slash gives db1/5432. An empty result falls back to the
     * definition name.
     */
    public String formatDisplayName(String[] keys, String[] signature, Map<String, String> prps, BackendDiscovery definition) {
        int eax = AgentCounters.mode;
        StringBuffer sb = new StringBuffer();

        boolean isFirst = true;
        if (definition.isNamePrefixed()) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[4] + definition.getName());
            }
            sb.append(definition.getName());
            isFirst = false;
        }

        for (int i = 0; i < keys.length; i++) {
            appendValue:
            if (!keys[i].equals(strings[5]) || eax != 0) {
                String v = prps.get(keys[i]);

                if (v != null && v != placeholder) {
                    if (isFirst) {
                        isFirst = false;
                        sb.append(v);
                        if (eax == 0) {
                            break appendValue;
                        }
                    }

                    if (signature != null && signature[i] != null) {
                        sb.append(signature[i]);

                        if (eax != 0) {
                            sb.append(getSeparator());
                        }
                    } else {
                        sb.append(getSeparator());
                    }

                    sb.append(v);
                }
            }

            if (eax != 0) {
                break;
            }
        }

        if (sb.length() == 0) {
            sb.append(definition.getName());
        }

        return sb.toString();
    }

    /**
     * Empty by default; subclasses override it to put a separator between display name parts.
     */
    protected String getSeparator() {
        return emptyString;
    }

    /**
     * Built once during class initialization and read only by index, so reordering entries changes
     * both log messages and the property keys compared in collectProperties and formatDisplayName.
     */
    private static final String[] strings = new String[]{
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
            xorCharsToString(stringToXorChars("")),
    };


    /**
     * Returns the characters of string, XORing the single character with 0xF only when the string
     * has exactly one character; longer strings come back unchanged.
     */
    private static char[] stringToXorChars(String string) {
        int key = 0xF;
        char[] charArray = string.toCharArray();

        if (charArray.length == 1) {
            charArray[0] ^= key;
        }

        return charArray;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result, so equal results share one instance. The argument array is modified.
     */
    private static String xorCharsToString(char[] charArray) {
        for (int i = 0; i < charArray.length; i++) {
            int key = 0;

            switch (i % 5) {
                case 0: {
                    key = 0x3;
                    break;
                }
                case 1: {
                    key = 0x74;
                    break;
                }
                case 2: {
                    key = 0x4B;
                    break;
                }
                case 3: {
                    key = 0x57;
                    break;
                }
                default: {
                    key = 0xF;
                    break;
                }
            }

            charArray[i] ^= key;
        }

        String result = new String(charArray).intern();
        return result;
    }
}
