/*
 * Holds one business transaction as the agent sees it. This covers its identity (component id,
 * entry point type, internal name, match criteria and a numeric id kept in a LongCounter) and its
 * per-transaction state for metrics, snapshots, data gatherers, config ids, exit points, flags and
 * user data. An id of 0 marks a transaction the controller has not yet numbered. Setting the id
 * re-asks the SnapshotManager whether snapshots are active for it. toBusinessTransaction and
 * fromBusinessTransaction convert to and from the controller's BusinessTransaction DTO; the latter
 * also fills the data gatherer and config id lists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AbstractMetricService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TransactionContext {

    /**
     * Used to determine if the context is traced with snapshots.
     */
    private final SnapshotManager snapshotPolicy;
    private static final Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * Holds the transaction id; 0 means none has been assigned, as isLocal and hasId test.
     */
    private LongCounter idCounter = new LongCounter();
    private final TransactionEntryPointType entryPointType;
    private final String internalName;
    private final MatchCriteria matchCriteria;
    private final long componentId;
    /**
     * Mirrored as a set in idSet by setDataGathererConfigIds.
     */
    private long[] dataGathererConfigIds;
    /**
     * Filled by setConfigIds, or by setConfigIdsFromStrings when the controller's transaction is
     * converted.
     */
    private long[] configIds;

    // Whether this is a background transaction.
    private boolean background;
    private boolean overflow;
    /**
     * Starts true for each new context; setNewlyDiscovered clears it.
     */
    private boolean newlyDiscovered = true;

    // Its id is copied to the match rule of the exported business transaction.
    private CustomMatchPointDefinition matchPointDefinition;
    // Set view of the data gatherer config ids for fast look up.
    private Set<Long> idSet;

    private AbstractMetricService metricService;
    /**
     * Set once at construction from Clock.now(); no method changes it.
     */
    private long createdTime = Clock.now();

    private List<ExitPointEntry> exitPoints;
    /**
     * Indexes 0 to 2 label the parts of toString(), 3 is the format of the config-id parse error,
     * and 4 is the default transaction name tested by isDefaultName().
     */
    private static final String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))}
            ;
    /**
     * Recomputed from snapshotPolicy whenever the id changes, or set directly with
     * setSnapshotActive.
     */
    private boolean snapshotActive;
    private boolean enabled = true;
    private boolean flagged = false;
    /**
     * A ConcurrentHashMap, so addData may be called from several threads; null keys or values
     * throw NullPointerException.
     */
    private final Map<String, Object> userData = new ConcurrentHashMap<String, Object>();

    public TransactionContext(long componentId, TransactionEntryPointType entryPointType,
                              String internalName, MatchCriteria matchCriteria,
                              AbstractMetricService metricService,
                              SnapshotManager snapshotPolicy)
    {
        // setId computes the snapshot state before snapshotPolicy is assigned below. The policy is
        // still null at that point, so with this constructor snapshotActive stays false until the
        // id changes.
        setId(0L);
        this.componentId = componentId;
        this.entryPointType = entryPointType;
        this.internalName = internalName;
        this.matchCriteria = matchCriteria;
        this.metricService = metricService;
        // Contexts built this way start as background transactions; the other constructors leave
        // background false.
        this.background = true;
        this.snapshotPolicy = snapshotPolicy;
    }

    /**
     * Creates a context known only by its id. The component id is -1 and the entry point type,
     * name and criteria are null, so getIdString() returns just the id.
     */
    public TransactionContext(long id, AbstractMetricService metricService, SnapshotManager snapshotPolicy) {

        boolean earlyExit = AgentFlags.earlyExit;
        idCounter.set(id);
        this.componentId = -1;
        this.entryPointType = null;
        this.internalName = null;
        this.matchCriteria = null;
        this.metricService = metricService;
        this.snapshotPolicy = snapshotPolicy;
        // snapshotPolicy is already assigned here, so the snapshot state does reflect the given
        // id.
        refreshSnapshotState();
        if (AgentFlags.toggleCount != 0) {
            AgentFlags.earlyExit = !earlyExit;
        }
    }

    /**
     * Used by fromBusinessTransaction. The id goes straight into the counter, and the snapshot
     * state is computed once every field, the policy included, is in place.
     */
    public TransactionContext(long componentId, TransactionEntryPointType entryPointType, long id,
                              String internalName, MatchCriteria matchCriteria,
                              AbstractMetricService metricService,
                              SnapshotManager snapshotPolicy) {
        boolean earlyExit = AgentFlags.earlyExit;
        this.componentId = componentId;
        this.entryPointType = entryPointType;
        idCounter.set(id);
        this.internalName = internalName;
        this.matchCriteria = matchCriteria;
        this.metricService = metricService;
        this.snapshotPolicy = snapshotPolicy;
        refreshSnapshotState();
        if (earlyExit) {
            AgentFlags.toggleCount++;
        }
    }

    public TransactionContext(long componentId, TransactionEntryPointType entryPointType,
                              String internalName, SnapshotManager snapshotPolicy)
    {
        // A fresh, empty MatchCriteria; no metric service and no id-based snapshot refresh, so
        // snapshotActive starts false. Calls that reach the metric service, such as
        // shouldUsePercentiles with no exit points, throw NullPointerException on contexts built
        // here.
        this.componentId = componentId;
        this.entryPointType = entryPointType;
        this.internalName = internalName;
        this.matchCriteria = new MatchCriteria();
        this.snapshotPolicy = snapshotPolicy;
    }

    public long getComponentId() {
        return componentId;
    }

    public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    public MatchCriteria getMatchCriteria() {
        return matchCriteria;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getName() {
        // Same value as getInternalName().
        return internalName;
    }

    public String getIdString() {
        // With a name, the id follows it in square brackets; without one, only the counter's
        // string form is returned.
        return internalName != null ? internalName + '[' + idCounter + ']' : String.valueOf(idCounter);
    }
    
    public String toString()
    {
    	StringBuilder tostringBuilder = new StringBuilder();
    	// Labels come from strings[2], [0] and [1], in that order, before the id string, entry
    	// point type and component id.
    	tostringBuilder.append(strings[2]).append(getIdString());
    	tostringBuilder.append(strings[0]).append(entryPointType);
    	tostringBuilder.append(strings[1]).append(componentId);
    	tostringBuilder.append("");
    	return tostringBuilder.toString();
    }
    
    public void setId(long id) {
        idCounter.set(id);
        refreshSnapshotState();
    }

    public long getId() {
        return idCounter.get();
    }

    /** Whether the controller has given this business transaction no id yet: it is known to this agent alone. */
    public boolean isLocal() {
        return getId() == 0;
    }

    public AbstractMetricService getMetricService() {
        return metricService;
    }

    public AbstractMetricService getMetrics() {
        return getMetricService();
    }

    /** @return the SLA, request and stall thresholds of this transaction: its metric service keeps them */
    public AbstractMetricService getThresholdSettings() {
        return getMetricService();
    }

    /** @return the cache of this transaction's described metrics: its metric service */
    public AbstractMetricService getMetricCache() {
        return getMetricService();
    }

    public BusinessTransaction toBusinessTransaction() {
        BusinessTransaction businessTransaction = new BusinessTransaction();
        // The DTO receives the id, name, criteria, component id, entry point type and background
        // flag.
        businessTransaction.setId(idCounter.get());
        businessTransaction.setInternalName(internalName);
        businessTransaction.setMatchCriteria(matchCriteria);
        businessTransaction.setComponentId(componentId);
        businessTransaction.setEntryPointType(entryPointType);
        businessTransaction.setBackground(isBackground());
        // When the criteria, its match rule and a match point definition all exist, the rule takes
        // the definition's id. The rule is changed in place on this context's own criteria object.
        if (matchCriteria != null) {
            if (matchCriteria.getMatchRule() != null) {
                if (matchPointDefinition != null) {
                    matchCriteria.getMatchRule().setId(matchPointDefinition.getId());
                }
            }
        }
        return businessTransaction;
    }

    public static List<BusinessTransaction> toBusinessTransactions(Collection<TransactionContext> transactionContexts) {
        boolean earlyExit = AgentFlags.earlyExit;
        // Contexts are converted in the collection's iteration order into a new list.
        List<BusinessTransaction> result = new ArrayList<>();
        Iterator<TransactionContext> it = transactionContexts.iterator();
        while (it.hasNext()) {
            TransactionContext transactionContext = it.next();
            result.add(transactionContext.toBusinessTransaction());
            if (earlyExit) {
                return result;
            }
        }
        return result;
    }

    public long[] getDataGathererConfigIds() {
        return dataGathererConfigIds;
    }

    public void setDataGathererConfigIds(long[] dataGathererConfigIds) {
        boolean earlyExit = AgentFlags.earlyExit;
        // The array is kept as given. A HashSet of its values is built locally and then stored in
        // idSet; a null array gives an empty set.
        this.dataGathererConfigIds = dataGathererConfigIds;
        Set<Long> localIdSet = new HashSet<>();
        int i = 0;
        while ((dataGathererConfigIds != null) && (i < dataGathererConfigIds.length)) {
            localIdSet.add(dataGathererConfigIds[i]);
            i++;
            if (earlyExit) {
                break;
            }
        }
        this.idSet = localIdSet;
    }

    public static TransactionContext fromBusinessTransaction(BusinessTransaction businessTransaction, AbstractMetricService metricService) {
        // The snapshot policy comes from the agent's transaction monitor.
        // getAsync2ConfigurationIds() must not return null, since setConfigIdsFromStrings calls
        // size() on it.
        TransactionContext result = new TransactionContext(
                businessTransaction.getComponentId(),
                businessTransaction.getEntryPointType(),
                businessTransaction.getId(),
                businessTransaction.getInternalName(),
                businessTransaction.getMatchCriteria(),
                metricService,
                TransactionMonitorAgentService.getTransactionMonitor().getSnapshotPolicy());
        result.setDataGathererConfigIds(businessTransaction.getDataGathererConfigIds());
        result.setConfigIdsFromStrings(businessTransaction.getAsync2ConfigurationIds());
        return result;
    }

    public int hashCode() {
        // Hashes name, entry point type and component id. The id is left out, so a context keeps
        // its hash when setId changes the id.
        return CollectionUtil.hashArray(new Object[]{internalName, entryPointType, componentId});
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof TransactionContext)) {
            return false;
        }
        TransactionContext otherTransactionContext = (TransactionContext) obj;
        // Only the other context's id is tested: if it is non-zero it must equal this id, and an
        // id of 0 on the other side matches any. For example, this id 5 against another with id 0
        // and the same name and type gives true; against id 7 it gives false. Component id is not
        // compared.
        if ((otherTransactionContext.getId() != 0L) && (idCounter.get() != otherTransactionContext.getId())) {
            return false;
        }
        // Names must both be null, or both be set and equal.
        if ((internalName == null) && (otherTransactionContext.getInternalName() != null)) {
            return false;
        }
        if ((internalName != null) && (otherTransactionContext.getInternalName() == null)) {
            return false;
        }
        if ((internalName != null) && (!internalName.equals(otherTransactionContext.getInternalName()))) {
            return false;
        }
        // Entry point types are compared with ==.
        if (entryPointType != otherTransactionContext.getEntryPointType()) {
            return false;
        }
        return true;
    }

    public boolean hasId() {
        return getId() != 0L;
    }

    public CustomMatchPointDefinition getMatchPointDefinition() {
        return matchPointDefinition;
    }

    public void setMatchPointDefinition(CustomMatchPointDefinition customMatchPointDefinition) {
        // A context with the default name never takes a match point definition; the call is
        // ignored.
        if (!isDefaultName()) {
            this.matchPointDefinition = customMatchPointDefinition;
        }
    }

    /** Marks this as the business transaction that takes the requests of BTs beyond the limit. */
    public void setOverflow(boolean overflow) {
        this.overflow = overflow;
    }

    /** False once an entry point found this business transaction registered. */
    public void setNewlyDiscovered(boolean newlyDiscovered) {
        this.newlyDiscovered = newlyDiscovered;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public boolean isBackground() {
        return this.background;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setExitPoints(List<ExitPointEntry> exitPoints) {
        this.exitPoints = exitPoints;
    }

    public List<ExitPointEntry> getExitPoints() {
        return exitPoints;
    }

    public Set<Long> getIdSet() {
        return idSet;
    }

    /**
     * Checks if the TX name is the default one.
     *
     * @return true if it's the default name
     */
    public boolean isDefaultName() {
        return (null != internalName) && internalName.equals(strings[4]);
    }

    /**
     * Compute if this TX context should be traced with snapshots.  If the snapshot policy is null, the
     * snapshot state is left unchanged; it can also be set with
     * {@link #setSnapshotActive(boolean)}.
     */
    protected void refreshSnapshotState() {
        if (null != snapshotPolicy) {
            snapshotActive = snapshotPolicy.isSnapshotActive(idCounter.get());
        }
    }

    public boolean isSnapshotActive() {
        return snapshotActive;
    }

    /** Whether the calls of this transaction are timed: while its snapshots are taken. */
    public boolean isTimingRequired() {
        return isSnapshotActive();
    }

    /**
     * Sets snapshot state manually (not based on the configured snapshot policy).
     *
     * @param snapshotActive flag indicating whether snapshots should be taken during the transaction context
     */
    public void setSnapshotActive(boolean snapshotActive) {
        this.snapshotActive = snapshotActive;
    }

    /**
     * Enables or disables this transaction context.
     * <p/>
     *
     * @param enabled If true, this context is enabled.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;


        }
    }

    /**
     * Reports whether this transaction context is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reports whether snapshots are not taken for this transaction context.
     */
    public boolean isCaptureDisabled() {
        return !snapshotActive;
    }

    /**
     * Keeps data that the application adds for this transaction context's snapshots or analytics.
     */
    public boolean addData(String key, Object data, Set<?> dataScopes) {
        // dataScopes is not used and the result is always true; a later value for the same key
        // replaces the earlier one.
        userData.put(key, data);
        return true;
    }

    public boolean shouldUsePercentiles() {
        // True only when there are no exit points (null or an empty list), the metric service has
        // settings and their percentile config is enabled. The null check on the settings comes
        // first, so getPercentileConfig() is reached only when they exist.
        return (exitPoints == null || exitPoints.size() == 0) && (getMetricService().getMetricSettings() != null) && (getMetricService().getMetricSettings().getPercentileConfig().isEnabled());
    }

    /**
     * Sets the flagged state of this transaction context.
     */
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Returns the flagged state of this transaction context.
     */
    public boolean isFlagged() {
        return this.flagged;
    }
    
    /***
     * set configuration Id(s)
     */
    
    public void setConfigIds(long[] configIdsIn) 
    {
    	this.configIds = configIdsIn;
    }
    
    /***
     * get Configuration Id(s)
     */
    public long[] getConfigIds() {
		return this.configIds;
	}
    
    /***
     *  convert a collection of string configIds to long and save them
     * @param associated2ndTransactionConfigIds
     */
    public void setConfigIdsFromStrings(Collection<String> associated2ndTransactionConfigIds)
    {
    	boolean earlyExit = AgentFlags.earlyExit;
    	// The array is sized from the collection: a null collection throws NullPointerException
    	// here, and an empty one yields a zero-length array.
    	long[] convertedIds =  new long[associated2ndTransactionConfigIds.size()];
    	
    	int index = 0;
    	try
    	{
    		//
    		// attempts to convert the string ids to long
    		//
       	    for (String next : associated2ndTransactionConfigIds)
            {
                // Ids are parsed as base-10 longs in iteration order.
                convertedIds[index++] = Long.parseLong(next);
                if (earlyExit)
                {
                	break;
                }
            }
       	    // Assigned only after parsing ends, so a bad value leaves configIds as it was. For
       	    // "12" then "x", the second parse throws and nothing is stored.
       	    this.configIds = convertedIds;
           
    	}
    	catch (NumberFormatException nfex)
    	{
    		// The error is logged with the exception and the whole input collection, formatted by
    		// strings[3]; it is not rethrown.
    		logger.error((String.format(strings[3], nfex, associated2ndTransactionConfigIds)), nfex);
    	}
    }

        private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A single-character input gets an extra XOR with 19 before decode runs.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 19);
        }
        return chars;
    }
    
    private static String decode(char[] chars) {
        for (int i = 0, x = chars.length; i < x; i++) {
            // Key by position modulo 5: 73, 1, 40, 122 and 19, then repeating, so position 5 uses
            // 73 again. The result is interned.
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 73 : i % 5 == 1 ? 1 : i % 5 == 2 ? 40 : i % 5 == 3 ? 122 : 19));
        }
        return new String(chars).intern();
    }

    /**
     * volatile, so a change made on one thread is visible to readers on others; it starts true.
     */
    private volatile boolean taggingEnabled = true;

    /** Whether the database sessions that this transaction uses are tagged with it. */
    public boolean isTaggingEnabled() {
        return taggingEnabled;
    }
}
