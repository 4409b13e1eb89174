package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ServiceCallRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.KeyCountTracker;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of registered service endpoint entries by key, by ID and per endpoint type.
 */
public class ServiceEndpointRegistry implements ServiceEndpointSettings {
    private static final Logger LOG;

    public static final String ENDPOINT_TYPE_KEY;

    public static final String SERVICE_NAME_KEY;

    public static final String DURATION_KEY;

    public static final String ERROR_KEY;

    public static final String URL_KEY;

    public static final int DEFAULT_SYNC_THRESHOLD = 25;

    public static final int DEFAULT_ASYNC_THRESHOLD = 40;

    public static final int DEFAULT_MINIMUM_WEIGHT = 1;

    public static final int DEFAULT_MAX_PENDING = 100;

    public static final int DEFAULT_CACHE_SIZE = 2000;

    /**
     * Number of tracked keys of a non-asynchronous endpoint type at which registration is skipped.
     */
    private volatile int syncThreshold = DEFAULT_SYNC_THRESHOLD;

    /**
     * Number of tracked keys of an asynchronous endpoint type at which registration is skipped.
     */
    private volatile int asyncThreshold = DEFAULT_ASYNC_THRESHOLD;

    /**
     *  The minimum weight a transaction context needs to reach
     */
    private volatile int minimumWeight = DEFAULT_MINIMUM_WEIGHT;

    /**
     *  The maximum pending value, reported in the log when the backend refuses an entry
     */
    private volatile int maxPending = DEFAULT_MAX_PENDING;

    /**
     *  Enabled flag, true by default
     */
    private volatile boolean enabled = true;

    /**
     *  Caches entries by key.
     */
    private final BoundedCache<String, ServiceEndpointKey> entriesByKey;

    /**
     *  Number of entries stored by key
     */
    private volatile int entryCount = 0;

    /**
     *  Caches entries by ID.
     */
    private final BoundedCache<Long, ServiceEndpointKey> entriesById;

    /**
     *  Tracks the keys per endpoint type
     */
    private final BoundedCache<ServiceEndpointType, KeyCountTracker<String>> keysByType;

    /**
     *  The reporter that registers and unregisters the endpoint calls
     */
    private final TransactionReporter backend;

    /**
     * The services handed to the bounded caches
     */
    private final TransactionMonitor monitorContext;
    private static final String[] stringTable;


    static {
        stringTable = new String[20];
        ERROR_KEY = decodeString(obfuscateChars(""));
        SERVICE_NAME_KEY = decodeString(obfuscateChars(""));
        URL_KEY = decodeString(obfuscateChars(""));
        ENDPOINT_TYPE_KEY = decodeString(obfuscateChars(""));
        DURATION_KEY = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[0] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[1] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[2] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[3] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[4] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[5] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[6] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[7] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[8] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[9] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[10] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[11] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[12] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[13] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[14] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[15] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[16] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[17] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[18] = decodeString(obfuscateChars(""));
        ServiceEndpointRegistry.stringTable[19] = decodeString(obfuscateChars(""));
        LOG = Logger.getLogger(decodeString(obfuscateChars("")));
    }

    /**
     * Creates a new registry.
     *
     * @param backend The reporter used to register and unregister endpoint calls.
     * @param monitorContext The services handed to the bounded caches
     * @param config The agent configuration handed to the bounded caches
     */
    public ServiceEndpointRegistry(final TransactionReporter backend, final TransactionMonitor monitorContext, final AgentConfiguration config) {
        int flag = AgentFlags.flag ? 1 : 0;
        this.backend = backend;
        this.monitorContext = monitorContext;

        entryCount = 0;

        entriesByKey = new BoundedCache<String, ServiceEndpointKey>(DEFAULT_CACHE_SIZE, BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, stringTable[12], stringTable[10], this.monitorContext, config);
        entriesById = new BoundedCache<Long, ServiceEndpointKey>(DEFAULT_CACHE_SIZE, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, stringTable[12], stringTable[11], this.monitorContext, config);
        keysByType = new BoundedCache<ServiceEndpointType, KeyCountTracker<String>>(DEFAULT_CACHE_SIZE, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, stringTable[12], stringTable[13], this.monitorContext, config);
        boolean isGlobalShareabel = true;

        entriesByKey.setGlobalShareable(isGlobalShareabel);
        keysByType.setGlobalShareable(isGlobalShareabel);
        entriesById.setGlobalShareable(isGlobalShareabel);

        // bumps the shared counter when the flag is set
        if (flag != 0) {
            int counter = AgentFlags.counter;
            counter++;
            AgentFlags.counter = counter;
        }
    }
    /**
     * Sets the number of tracked keys at which registration of non-asynchronous endpoints is skipped.
     * <p>
     * All current service endpoints are cleared upon setting the sync threshold.
     * </p>
     *
     * @param syncThreshold The new threshold.
     *
     */
    public void setSyncThreshold(final int syncThreshold) {
        clear();
        this.syncThreshold = syncThreshold;
    }

    /**
     * Sets the number of tracked keys at which registration of asynchronous endpoints is skipped.
     * <p>
     * All current service endpoints are cleared upon setting the async threshold.
     * </p>
     *
     * @param asyncThreshold The new threshold.
     */
    public void setAsyncThreshold(final int asyncThreshold) {
        clear();
        this.asyncThreshold = asyncThreshold;
    }

    /**
     * Sets the maximum pending value.
     * <p>
     * All current service endpoints are <em>NOT</em> cleared upon setting the maximum.
     * </p>
     *
     * @param maxRequests The new maximum.
     */
    @Override
    public void setMaxPending(final int maxRequests) {
        this.maxPending = maxRequests;
    }


    /**
     * Sets the minimum weight a transaction context needs to reach.
     *
     * @param minimumWeight The minimum weight. See {@link ServiceEndpointRegistry#meetsMinimumWeight(TransactionContext2)}
     * for how the weight is used.
     *
     */
    @Override
    public void setMinimumWeight(final int minimumWeight) {
        this.minimumWeight = minimumWeight;
    }


    /**
     * @return The threshold for non-asynchronous endpoint types.
     */
    public int getSyncThreshold() {
        return syncThreshold;
    }


    /**
     * @return The threshold for asynchronous endpoint types.
     */
    public int getAsyncThreshold() {
        return asyncThreshold;
    }


    /**
     * @return The maximum pending value.
     */
    public int getMaxPending() {
        return maxPending;
    }


    /**
     * @return The minimum weight a transaction context needs to reach
     */
    public int getMinimumWeight() {
        return minimumWeight;
    }


    public boolean getEnabled() {
        return enabled;
    }


    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }




    public TransactionReporter getBackend() {
        return backend;
    }



    /**
     * Registers a service endpoint entry with the backend and stores it in this registry.
     *
     * @param serviceEndpointEntry The service endpoint entry to register.
     *
     * @return The ID assigned by the backend, or <code>null</code> if registration was skipped or the backend
     * refused the entry.
     */
    public Long addEndpoint(final ServiceEndpointKey serviceEndpointEntry) {
        if (skipRegistration(serviceEndpointEntry)) {
            return null;
        }

        Map<String, String> attributes = new HashMap<String, String>(1);
        attributes.put(stringTable[15], serviceEndpointEntry.getTypeName());

        String transactionName = serviceEndpointEntry.getKey();

        Long id = backend.register(new ServiceCallRecord(transactionName, serviceEndpointEntry.getName(),
                                                  serviceEndpointEntry.getName(), attributes
                                                                                 ));

        if (backend.isPendingLimitReached()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format(stringTable[14],
                                       getMaxPending()

                                      ));
            }
            return null;
        }


        serviceEndpointEntry.setCounterValue(id);
        storeEntry(serviceEndpointEntry);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(stringTable[16]+ id));
        }

        return id;
    }

    /**
     * Removes the service endpoint entry from the registry.
     *
     * @param id The ID of the service endpoint entry to remove.
     */
    public void removeEndpoint(final Long id) {
        ServiceEndpointKey keyLoc = detachEntry(id);
        if (keyLoc != null) {
            entriesById.remove(id);
            backend.unregister(new ServiceCallRecord(keyLoc.getKey(), keyLoc.getKey(), keyLoc.getTypeName(), null));
            entriesByKey.remove(keyLoc.getKey());
            entryCount--;
        }
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void clear() {
        entryCount = 0;
        entriesByKey.clear();

        entriesById.clear();
        keysByType.clear();
    }

    /**
     * Determines whether the context's weight reaches the minimum weight.
     * @param agentContextFromCurrTransaction The transaction context to check
     *
     * @return true if the context's weight is at least the minimum weight, otherwise false.
     */
    @Override
    public boolean meetsMinimumWeight(TransactionContext2 agentContextFromCurrTransaction) {
        final boolean passedCond1_IsWeightGreaterThanMinWeightRequired = (agentContextFromCurrTransaction.getWeight() >= minimumWeight);

        if (LOG.isDebugEnabled()) {
            if (passedCond1_IsWeightGreaterThanMinWeightRequired) {
                LOG.debug(stringTable[8] + minimumWeight + stringTable[18]
                          + stringTable[19] + stringTable[17]);
            }
        }
        return passedCond1_IsWeightGreaterThanMinWeightRequired;
    }

    /**
     * Determines whether the number of tracked keys for the entry's type has reached the type's threshold.
     *
     * @param endPointToBeRegisteredIfMlte The entry to check.
     *
     * @return true only if keys of the entry's type are tracked, the entry's key is not stored yet and the tracked
     *         count has reached the threshold, false otherwise.
     */
    public boolean meetsThreshold(final ServiceEndpointKey endPointToBeRegisteredIfMlte) {
        KeyCountTracker<String> tracker = keysByType.get(endPointToBeRegisteredIfMlte.getType());
        if (tracker == null) {
            return false;
        }


        /*
        * Doesn't already have a service end point id.
        */
        final boolean keyNotAlreadyExistsInCache = !entriesByKey.containsKey(endPointToBeRegisteredIfMlte.getKey());
        if (!keyNotAlreadyExistsInCache) {
            return false;
        }


        final int actions = thresholdFor(endPointToBeRegisteredIfMlte.getType());

        final int count = tracker.count();
        final boolean meetCntThreshold = (count >= actions);


        if (LOG.isDebugEnabled()) {
            if (meetCntThreshold) {
                LOG.debug(stringTable[8] + actions + stringTable[9]
                          + endPointToBeRegisteredIfMlte.getTypeName() +
                          stringTable[5]
                          + stringTable[6] + stringTable[7]);
            }
        }

        return meetCntThreshold;
    }

    /**
     * Returns the appropriate threshold for the specified type.
     */
    private int thresholdFor(final ServiceEndpointType type) {
        if (type.equals(ServiceEndpointType.ASYNC)) {
            return asyncThreshold;
        } else {
            return syncThreshold;
        }
    }

    /**
     * Determines if the registration should be skipped, based on the threshold of the entry's type.
     *
     * @param serviceEndpointKey The entry to check.
     *
     * @return <code>true</code> if registration should be skipped. Otherwise <code>false</code>.
     */
    private boolean skipRegistration(final ServiceEndpointKey serviceEndpointKey) {
        if (meetsThreshold(serviceEndpointKey)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the entry by key, tracks its key for its type and stores it by ID if it has one.
     *
     * @param serviceEndpointKey The entry to store.
     */
    private void storeEntry(final ServiceEndpointKey serviceEndpointKey) {

        if (entriesByKey.put(serviceEndpointKey.getKey(), serviceEndpointKey) == null) {
            entryCount++;
        }

        // track the key for its endpoint type
        trackKey(serviceEndpointKey);

        // Cache by ID
        if (serviceEndpointKey.getCounterValue() != null) {
            entriesById.put(serviceEndpointKey.getCounterValue(), serviceEndpointKey);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(stringTable[2]
                      + serviceEndpointKey.getCounterValue() +
                      stringTable[1] + serviceEndpointKey.getName() + stringTable[1]
                      + serviceEndpointKey.getType());
        }

    }

    private void trackKey(final ServiceEndpointKey serviceEndpointKey) {
        KeyCountTracker<String> tracker = keysByType.get(serviceEndpointKey.getType());
        if (tracker == null) {
            tracker = keysByType.putIfAbsent(serviceEndpointKey.getType(), new KeyCountTracker<String>());
            if (tracker == null) {
                tracker = keysByType.get(serviceEndpointKey.getType());
            }
        }
        tracker.add(serviceEndpointKey.getKey());
        if (LOG.isDebugEnabled()) {
            LOG.debug(stringTable[4]
                      + serviceEndpointKey.getKey() +
                      stringTable[3] + serviceEndpointKey.getCounterValue());
        }
    }


    /**
     * Looks up the entry stored under the given ID and stops tracking its key for its type.
     *
     * @param id The ID assigned during addEndpoint.
     * @return The entry, or <code>null</code> if no entry is stored under the ID.
     */
    private ServiceEndpointKey detachEntry(final Long id) {
        ServiceEndpointKey lookup = entriesById.get(id);
        if (lookup != null) {

            KeyCountTracker<String> tracker = keysByType.get(lookup.getType());

            tracker.remove(lookup.getKey());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(stringTable[0]
                      + id +
                      (lookup != null ?  (stringTable[1] + lookup) : ""));
        }

        return lookup;
    }

    private static char[] obfuscateChars(String string) {
        char[] ch = string.toCharArray();
        if (ch.length == 1) {
            ch[0] ^= 's';
        }
        return ch;
    }

    private static String decodeString(char[] ch) {
        for (int i = 0, len = ch.length; i < len; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 115;
                    break;
            }
            ch[i] = (char) (ch[i] ^ key);
        }
        return new String(ch).intern();
    }
}
