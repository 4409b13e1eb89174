/*
 * Holds the matching data of one transaction, which is a key, a list of exit-point entries and a
 * category, along with per-transaction state such as async configs, the linked exit call and
 * request ids. An instance is either built empty or copied from a TransactionContext4, and setters
 * then change single fields. Each instance takes a unique id from the shared idSource. equals
 * compares that id against another TransactionInfo, but compares key, matches and category against
 * a CorrelationKey. hashCode and getMatchKey derive values from key, matches and category and
 * cache them, so the setters of those three fields clear both caches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AverageAsyncProcessingTimeMetric;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EndToEndLatencyCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChain;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.ObjectUtils;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransactionInfo implements SessionKey, CallChain {
    /**
     * Ten interned text pieces that toString places between field values, picked by index; the
     * order of indexes used there, not the order of this array, fixes the output layout.
     */
    private static final String[] strings = {
            toInternedString(unmask("".toCharArray())), toInternedString(unmask("".toCharArray())),
            toInternedString(unmask("".toCharArray())), toInternedString(unmask("".toCharArray())),
            toInternedString(unmask("".toCharArray())), toInternedString(unmask("".toCharArray())),
            toInternedString(unmask("".toCharArray())), toInternedString(unmask("".toCharArray())),
            toInternedString(unmask("".toCharArray())), toInternedString(unmask("".toCharArray()))};
    /**
     * Shared by all instances; each constructor calls incrementAndGet on it for the new instance's
     * id, so ids grow in creation order.
     */
    static LongCounter idSource = new LongCounter(0L);
    /**
     * Static fields initialize in declaration order, so idSource already exists when this
     * constructor runs; moving EMPTY above idSource would make that call hit null.
     */
    public static final TransactionInfo EMPTY = new TransactionInfo();
    private String key;
    private List<ExitPointEntry> matches;
    private boolean enabled;
    private String category;
    private String subcategory;
    private boolean resolved;
    private long timestamp;
    private boolean discoverable;
    /**
     * Both match fields are volatile because their getters and setters take no lock, so a value
     * set on one thread is seen by readers on other threads.
     */
    private volatile AverageAsyncProcessingTimeMetric entryMatch;
    private volatile EndToEndLatencyCollector exitMatch;
    private String label;
    /**
     * Assigned once per instance from idSource; equals between two TransactionInfo objects looks
     * at nothing else.
     */
    private final long id;
    /**
     * Zero means not computed yet, so a hash that really works out to zero is recomputed on every
     * call.
     */
    private int cachedHash;
    /**
     * Null means not built; getMatchKey fills it, and setKey, setMatches and setCategory clear it.
     */
    private String cachedMatchKey;
    private boolean marked;
    /**
     * Held weakly so this info does not keep the exit call alive; getExitCall returns null once it
     * has been collected.
     */
    private WeakReference<SnapshotExitCall> exitCallRef;
    private ConfigurationChangeEvent counts;
    /**
     * Keeps the inner TransactionContext, not the TransactionContext4 it was taken from.
     */
    private TransactionContext transactionConfig;
    private Set<AsyncTransactionConfig> asyncConfigs;
    private ConfigurationChangeEvent rateCounter;
    private long businessTransactionId;
    private String requestId;
    private boolean forced;
    private boolean snapshotEnabled;
    private String marker;
    private Object requestDetails;
    private boolean async;
    private boolean errorReported;
    private String path;
    private Map<String, String> customData;
    private String correlationData;
    private String detailString;
    private boolean flagged;
    private long startTimestamp;
    private boolean lateCorrelating;
    private String customEntryPointName;
    private String asyncContinuationTemplate;
    private boolean appendIdentifier;

    /**
     * Leaves every matching field unset; only the id and the counts holder are prepared.
     */
    public TransactionInfo() {
        id = idSource.incrementAndGet();
        this.cachedHash = 0;
        this.cachedMatchKey = null;
        counts = new ConfigurationChangeEvent(1);
    }

    /**
     * Copies the fields of the given config. resolved is what isExact later returns, and
     * exactMatch decides whether the exit-point entries are rebuilt as new objects or the config's
     * list is taken as returned.
     */
    public TransactionInfo(TransactionContext4 transactionConfig,
                           boolean resolved, boolean exactMatch,
                           String key) {
        id = idSource.incrementAndGet();
        this.cachedHash = 0;
        this.cachedMatchKey = null;
        counts = new ConfigurationChangeEvent(1);
        this.resolved = resolved;
        this.key = key;

        // Taken from the context's creation time, not from the current clock.
        timestamp = transactionConfig.getTransactionContext().getCreatedTime();
        if (exactMatch) {
            // Presized to the entry count. Each entry is rebuilt from its name, value, subtype and
            // type, so in this branch the info holds its own entry objects.
            List<ExitPointEntry> entrys =
                    new ArrayList<ExitPointEntry>(transactionConfig.getExitPointEntries().size());
            for (ExitPointEntry entry : transactionConfig.getExitPointEntries()) {
                entrys.add(new ExitPointEntry(entry.getName(),
                        entry.getValue(),
                        entry.getSubType(),
                        entry.getType()));
                // With FLOW_FLAG set, only the first entry is copied.
                if (AgentFlags.FLOW_FLAG) {
                    break;
                }
            }

            this.matches = entrys;
            // With FLOW_FLAG set, the copied list is dropped and the config's list is used, as in
            // the non-exact branch.
            if (AgentFlags.FLOW_FLAG) {
                this.matches = transactionConfig.getExitPointEntries();
            }
        } else {
            this.matches = transactionConfig.getExitPointEntries();
        }
        category = transactionConfig.getCategory();
        subcategory = transactionConfig.getSubcategory();
        enabled = transactionConfig.isEnabled();
        discoverable = transactionConfig.isDiscoverable();

        this.transactionConfig = transactionConfig.getTransactionContext();
        this.rateCounter = transactionConfig.getRateCounter();
        this.flagged = transactionConfig.isFlagged();
        this.startTimestamp = transactionConfig.getStartTime();
        this.lateCorrelating = transactionConfig.isLateCorrelating();
        this.customEntryPointName = transactionConfig.getCustomEntryPointName();
        this.asyncContinuationTemplate = transactionConfig.getAsyncContinuationTemplate();
    }

    public void setEntryMatch(AverageAsyncProcessingTimeMetric entryMatch) {
        this.entryMatch = entryMatch;
    }

    public AverageAsyncProcessingTimeMetric getEntryMatch() {
        return entryMatch;
    }

    public EndToEndLatencyCollector getExitMatch() {
        return exitMatch;
    }

    public void setExitMatch(EndToEndLatencyCollector exitMatch) {
        this.exitMatch = exitMatch;
    }

    public TransactionContext getTransactionConfig() {
        return transactionConfig;
    }

    public SnapshotExitCall getExitCall() {
        if (exitCallRef != null) {
            return exitCallRef.get();
        } else {
            return null;
        }
    }

    /**
     * Each call wraps the argument in a fresh weak reference; passing null makes getExitCall
     * return null.
     */
    public void setExitCall(SnapshotExitCall call) {
        this.exitCallRef
                = new WeakReference<SnapshotExitCall>(call);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
        // Key, matches and category feed hashCode and the match key, so only their setters clear
        // both caches; the other setters leave the caches alone.
        this.cachedHash = 0;
        this.cachedMatchKey = null;
    }

    public List<ExitPointEntry> getMatches() {
        return matches;
    }

    public void setMatches(List<ExitPointEntry> matches) {
        this.matches = matches;
        this.cachedHash = 0;
        this.cachedMatchKey = null;
    }

    /**
     * Returns the same list as getMatches; setExitPointEntries below goes through setMatches, so
     * it clears the caches too.
     */
    public List<ExitPointEntry> getExitPoints() {
        return getMatches();
    }

    public void setExitPointEntries(List<ExitPointEntry> exitPoints) {
        setMatches(exitPoints);
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
        this.cachedHash = 0;
        this.cachedMatchKey = null;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Combines the hash codes of the key, the matches and the category.
     * The result is cached until one of them is set again.
     *
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // Read once, so the loop below sees one value throughout.
        boolean flag = AgentFlags.FLOW_FLAG;
        if (cachedHash != 0) {
            return cachedHash;
        }
        // A null key leaves the starting value at zero.
        if (key != null) {
            cachedHash = key.hashCode();
        }
        // Each match folds in as 31 times the running hash plus the match's hash. Example: a null
        // key, one match hashing to 2 and a category hashing to 3 give 0, then 0*31+2 = 2, then
        // 2*31+3 = 65.
        if (matches != null && !matches.isEmpty()) {
            for (ExitPointEntry match : matches) {
                cachedHash = 31 * cachedHash + match.hashCode();
                // With the flag set, only the first match is hashed.
                if (flag) {
                    break;
                }
            }
        }

        if (category != null) {
            cachedHash = 31 * cachedHash + category.hashCode();
        }
        return cachedHash;
    }

    /**
     * Two instances are equal when they have the same id; a {@link CorrelationKey}
     * is equal when its key, matches and category are equal.
     *
     * @param o the object to compare with
     * @return true when equal
     */
    @Override
    public boolean equals(Object o) {


        // Anything that is neither type, null included, stays unequal because instanceof is false
        // for it.
        boolean equal = false;
        if (o instanceof TransactionInfo) {
            // Two infos built separately from the same config therefore never equal each other,
            // since each took its own id.
            equal = this.id == ((TransactionInfo) o).id;

        } else if (o instanceof CorrelationKey) {
            CorrelationKey otherKey = (CorrelationKey) o;
            equal = (ObjectUtils.nullSafeEquals(key, otherKey.getKey()) &&
                    ObjectUtils.nullSafeEquals(matches, otherKey.getMatches()) &&
                    ObjectUtils.nullSafeEquals(category, otherKey.getCategory()));
        }

        return equal;


    }

    public void noOp() {
    }

    public String getMatchKey() {
        // Without matches the plain key serves as the match key and nothing is cached. Otherwise
        // CorrelationHelper builds the key once from this instance, and it is reused until key,
        // matches or category change.
        if (matches == null || matches.isEmpty()) {
            return key;
        }
        if (cachedMatchKey == null) {
            cachedMatchKey = CorrelationHelper.buildMatchKey(this);
        }
        return cachedMatchKey;
    }

    /**
     * Returns the resolved flag given to the constructor.
     */
    public boolean isExact() {
        return resolved;
    }

    public boolean isDiscoverable() {
        return discoverable;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    @Override
    public String toString() {
        // Output order is strings[5], key, strings[7], timestamp, strings[4], then the entries
        // with strings[2] between them. Category, enabled, subcategory, resolved and entryMatch
        // follow, each after its own piece, and strings[9] comes last.
        boolean flag = AgentFlags.FLOW_FLAG;
        StringBuilder buf = new StringBuilder();
        buf.append(strings[5]).
                append(key).
                append("");
        buf.append(strings[7]).
                append(timestamp).
                append("");
        buf.append(strings[4]);
        if (matches != null) {
            for (int i = 0; i < matches.size(); i++) {
                ExitPointEntry entry = matches.get(i);
                if (i > 0) {
                    buf.append(strings[2]);
                }
                buf.append(entry.toString());

                // With FLOW_FLAG set, only the first entry is printed.
                if (flag) {
                    break;
                }
            }
        }
        buf.append("").
                append(strings[3]).
                append(category).
                append(strings[0]).
                append(enabled).
                append("");
        buf.append(strings[8]).
                append(subcategory).
                append("");
        buf.append(strings[1]).append(resolved).append("");
        buf.append(strings[6]).append(entryMatch).append("");
        buf.append(strings[9]);
        return buf.toString();
    }

    public void recordCount(int i) {
        counts.set(i);
    }

    public int getTotal() {
        return counts.getTotal();
    }

    public int getCount() {
        return counts.get();
    }

    public Set<AsyncTransactionConfig> getAsyncConfigs() {
        return asyncConfigs;
    }

    public void setAsyncConfigs(Set<AsyncTransactionConfig> asyncConfigs) {
        this.asyncConfigs = asyncConfigs;
    }

    public boolean hasAsyncConfigs() {
        // False for both a null set and an empty set.
        return (null != asyncConfigs && asyncConfigs.size() > 0);
    }

    public boolean hasLastThreadOnTier() {
        // Goes through findAsyncConfig, so a last-thread config for another component does not
        // count unless FLOW_FLAG is set.
        return (null != findAsyncConfig(AsyncTransactionConfigType.LAST_THREAD_ON_TIER));
    }

    public boolean hasClassMethodDemarcation() {
        // True when any config of this type is present; no component check applies to it.
        return (null != findAsyncConfig(AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION));
    }

    public AsyncTransactionConfig getLastThreadOnTier() {
        return findAsyncConfig(AsyncTransactionConfigType.LAST_THREAD_ON_TIER);
    }

    /**
     * Returns the first config of the given type in the set's iteration order, or null when the
     * set is null or holds none of that type. A LAST_THREAD_ON_TIER config must also carry the
     * agent's own component id, read from the transaction monitor service; with FLOW_FLAG set that
     * check is skipped.
     */
    private AsyncTransactionConfig findAsyncConfig(AsyncTransactionConfigType configType) {
        boolean flag = AgentFlags.FLOW_FLAG;
        AsyncTransactionConfig ltc = null;
        if (asyncConfigs != null) {
            for (AsyncTransactionConfig config : asyncConfigs) {
                if (config.getConfigType() != configType) {
                    continue;
                }
                if (configType == AsyncTransactionConfigType.LAST_THREAD_ON_TIER) {
                    if (TransactionMonitorAgentService.getTransactionMonitor().getAgentIdentity().getComponentID() != config.getApplicationComponentId() && !flag) {
                        // configured for another component
                        continue;
                    }
                }
                ltc = config;

                // just take the first
                break;
            }
        }

        return ltc;
    }

    public ConfigurationChangeEvent getRateCounter() {
        return rateCounter;
    }

    public void setRateCounter(ConfigurationChangeEvent rateCounter) {
        this.rateCounter = rateCounter;
    }

    public long getBusinessTransactionId() {
        return businessTransactionId;
    }

    public void setBusinessTransactionId(long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    private com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule matchRule;

    /** The servlet rule that an asynchronous transaction was matched by. */
    public com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public boolean isErrorReported() {
        return errorReported;
    }

    public void setErrorReported(boolean errorReported) {
        this.errorReported = errorReported;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

    public String getCorrelationData() {
        return correlationData;
    }

    /** The business transaction that the call chain continues. */
    public long getTransactionId() {
        return getBusinessTransactionId();
    }

    /** The request of the caller's transaction, handed on to the transaction that continues it. */
    public String getRequestData() {
        return getRequestId();
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    public String getMarker() {
        return marker;
    }

    public Object getRequestDetails() {
        return requestDetails;
    }

    public String getDetailString() {
        return detailString;
    }

    /** @return whether the transaction this info was taken from was flagged, a mark its correlation header carries */
    public boolean isFlagged() {
        return flagged;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public boolean isLateCorrelating() {
        return lateCorrelating;
    }

    public String getCustomEntryPointName() {
        return customEntryPointName;
    }

    public String getAsyncContinuationTemplate() {
        return asyncContinuationTemplate;
    }

    /** Whether the custom activity's identifier is appended to the correlated transaction's name. */
    public void setAppendIdentifier(boolean appendIdentifier) {
        this.appendIdentifier = appendIdentifier;
    }

    /** @return the number of exit points of the call chain that this transaction continues */
    public int getDepth() {
        // Null matches count as a depth of zero.
        return matches == null ? 0 : matches.size();
    }

    /**
     * Interning returns the pool's canonical copy, so equal pieces share one String instance.
     */
    private static String toInternedString(char[] cs) {
        String string = new String(cs);
        return string.intern();
    }

    // Reverses the XOR masking of the string constants
    private static char[] unmask(char[] cs) {
        // Changes the given array in place and returns that same array.
        for (int i = 0; i < cs.length; i++) {
            cs[i] = ((char) (cs[i] ^ ((i % 5 == 0) ? 124 : ((i % 5 == 1) ? 95 : ((i % 5 == 2) ? 78 : ((i % 5 == 3) ? 97 : 107))))));
        }
        return cs;
    }

}
