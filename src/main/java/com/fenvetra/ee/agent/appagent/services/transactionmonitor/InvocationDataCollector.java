/*
 * Collects data about method invocations into named value lists and named counters, and turns them
 * into one map of formatted strings. Values arrive through addValue, either directly or via
 * gatherData and gatherForConfig once DataGatherFilter matches the method definition, and through
 * addCounterValue. Both paths create their map on first use and enforce maxKeys distinct keys and
 * maxItemsPerKey items per key, recording flags when a limit is hit. summarize formats each list
 * and counter to maxSamples entries and caches an immutable result; resultCache is assigned only
 * there, so values added after the first summarize do not appear in later results.
 * recordInvocation passes an invocation to InvocationDataDispatcher, which calls back into this
 * collector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.agent.util.InvocationCounter;
import com.fenvetra.ee.agent.util.reflect.ReflectionStatus;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.collections.ArrayFormatter;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class InvocationDataCollector extends MonitorCallback {

    /**
     * Shared instance; it has no key or item limits configured.
     */
    public static InvocationDataCollector defaultInstance = new InvocationDataCollector(CollectionUtil.createMap(),
        CollectionUtil.createMap());

    protected static final Logger logger = Logger.getLogger(decodeChars(stringToChars("")));

    /**
     *  Lists of collected values, by key.
     */
    private Map<String, ArrayList<Object>> listsByKey = null;
    /**
     * Container maps the counters.
     */
    private Map<String, InvocationCounter> countersByKey = null;
    /**
     * Cached result of {@link #summarize()}.
     */
    private Map<String, String> resultCache = null;

    /**
     * Set when a new list or counter key is refused because maxKeys keys already exist; summarize
     * then adds a notice entry.
     */
    private boolean listLimitReached;
    private boolean counterLimitReached;
    /**
     * One flag per collector, not per key: only the first list and the first counter to hit
     * maxItemsPerKey get a marker.
     */
    private boolean listFullWarned;
    private boolean counterFullWarned;

    /**
     * Limitation in number lists/counter per {@link InvocationDataCollector}
     */
    private int maxKeys;
    /**
     * Limitation in number of objects in one list/number of increments of a counter.
     */
    private int maxItemsPerKey;

    /**
     * Number of samples to display in per list/counter after aggregation.
     */
    private int maxSamples;

    /**
     * Limits are read from the transaction monitor; the maps stay null until the first value
     * arrives.
     */
    public InvocationDataCollector() {
        maxKeys = TransactionMonitorAgentService.getTransactionMonitor().getMaxDataGatherer();
        maxItemsPerKey = TransactionMonitorAgentService.getTransactionMonitor().getMaxDataPointsPerGatherer();
        maxSamples = TransactionMonitorAgentService.getTransactionMonitor().getMaxDataLengthPerGatherer();
    }

    /**
     * Creates a collector over the given containers.
     * 
     * @param newListsByKey see {@link #listsByKey} 
     * @param newCountersByKey see {@link #countersByKey}
     */
    private InvocationDataCollector(Map<String, ArrayList<Object>> newListsByKey,
        Map<String, InvocationCounter> newCountersByKey) {
        listsByKey = newListsByKey;
        countersByKey = newCountersByKey;
    }

    public boolean isFull() {
        // The shared default instance is never reported full. For other instances, only the list
        // map counts; counters are ignored here.
        return (this != defaultInstance)
            && ((listsByKey != null) && (listsByKey.size() >= maxKeys));
    }

    public boolean addValue(String key, Object textValue) {
        if (listsByKey == null)
            listsByKey = new LinkedHashMap();

        ArrayList<Object> list = getOrCreateList(key);
        if (list == null) {
            return false;
        }
        list.add(textValue);
        return true;
    }

    /**
     * 
     * @param key
     * @return ArrayList corresponding to <code>key</code>in {@link #listsByKey} or null if the key or item limit is reached.
     */
    private ArrayList<Object> getOrCreateList(String key) {
        ArrayList list = (ArrayList) listsByKey.get(key);
        if (list == null) {
            // A new key is accepted only while fewer than maxKeys exist. With maxKeys 2, keys A
            // and B are created, and C is refused and sets listLimitReached.
            if (listsByKey.size() >= maxKeys) {
                listLimitReached = true;
                return null;
            }

            list = new ArrayList(4);
            listsByKey.put(key, list);
        }
        // Once a list holds maxItemsPerKey items, the first overflow appends a marker, leaving
        // maxItemsPerKey+1 entries. Every overflow returns null, so addValue reports false. With
        // maxItemsPerKey 3, the fourth add to A appends the marker, and a later full list B gets
        // none.
        if (list.size() >= maxItemsPerKey) {
            if (listFullWarned == false) {
            	// Add a marker entry noting the list size limit
                list
                    .add(this.strings[9]
                        + this.maxItemsPerKey + this.strings[10]);
                listFullWarned = true;
            }
            return null;
        }
        return list;
    }

    public boolean addCounterValue(String key, int value) {
        if (countersByKey == null)
            countersByKey = new HashMap(4);
        InvocationCounter c = getOrCreateCounter(key);
        if (c != null) {
            c.add(value);
            return true;
        }
        // False when the key limit refused a new counter or the counter is already at
        // maxItemsPerKey.
        return false;
    }

    private InvocationCounter getOrCreateCounter(String key) {
        InvocationCounter c = countersByKey.get(key);
        if (c == null) {
            if (countersByKey.size() >= maxKeys) {
                counterLimitReached = true;
                return null;
            }

            c = new InvocationCounter();
            countersByKey.put(key, c);
        }
        // Mirrors the list rule: the first overflow on any counter appends the fixed value -123
        // once, then further adds are refused.
        if (c.size() >= maxItemsPerKey) {
            if (counterFullWarned == false) {
                c.add(-123);
                counterFullWarned = true;
            }
            return null;
        }
        return c;
    }

    public Map<String, String> summarize() {
        // Any call after the first returns the same cached map, whatever was added since.
        if (resultCache != null) {
            return resultCache;
        }

        Map result;
        if (isListsEmpty() && isCountersEmpty()) {
            // With no data, an empty map is still built and cached through toImmutableMap.
            result = CollectionUtil.createMap();
        } else {
            result = new HashMap();
            if (!isListsEmpty()) {
                for (String key : listsByKey.keySet()) {
                    result.put(key, ArrayFormatter.format(listsByKey.get(key),
                        maxSamples));
                    if (AgentFlags.shortCircuitMode != 0)
                        break;
                }
                // The notice entry goes in after the list entries, so it replaces a list entry
                // that has the same key.
                if (listLimitReached) {
                    result
                        .put(
                            this.strings[7],
                            this.strings[8]);
                }
            }
            if (!isCountersEmpty()) {
                for (String key : countersByKey.keySet()) {
                    // Each counter entry's key and value are built from fixed prefixes, the
                    // counter's key, and its format(maxSamples) output.
                    result.put(this.strings[3] + key
                        + "", this.strings[4]
                        + countersByKey.get(key).format(maxSamples));
                    if (AgentFlags.shortCircuitMode != 0)
                        break;
                }
                if (counterLimitReached) {
                    result
                        .put(
                            this.strings[6],
                            this.strings[5]);
                }
            }
        }
        // The immutable copy is what callers receive and what later calls return.
        resultCache = CollectionUtil.toImmutableMap(result);
        return resultCache;
    }

    private boolean isListsEmpty() {
        return (listsByKey == null) || (listsByKey.size() == 0);
    }

    private boolean isCountersEmpty() {
        return (countersByKey == null) || (countersByKey.size() == 0);
    }

    public boolean recordInvocation(Object pojoTransaction, String objectClassName,
        String methodName, Object[] methodArguments, Throwable thrown, Object returnedObject,
        int maxChars) {
        if (listsByKey == null) {
            listsByKey = new LinkedHashMap();
        }
        // This check uses > rather than >=: with maxKeys 2 and two keys stored, the invocation is
        // still dispatched. True means only that dispatch happened, not that anything was stored.
        if (listsByKey.size() > maxKeys) {
            return false;
        }

        InvocationDataDispatcher.dispatch(this, pojoTransaction, objectClassName,
            methodName, methodArguments, thrown, returnedObject, maxChars);

        return true;
    }

    void gatherData(POJODataGathererConfig config, Object clazzPojo, String poClassName,
        String name, Object[] args, Throwable t, Object invocationResult) {
        POJOMethodDefinition methodDef = config.getDefinition();
        MethodInvocationDataGathererConfig[] dataGathererConfigs = config.getMethodDataGathererConfigs();
        // When the definition does not match, nothing is stored and only a debug message is
        // logged.
        if (!(DataGatherFilter.matchesDefinition(methodDef, clazzPojo, poClassName, name,
            args, t, invocationResult))) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[0]);
            }
            return;
        }

        // Stops at the first value that could not be stored
        for (MethodInvocationDataGathererConfig dataGathererConfig : dataGathererConfigs) {
            // A fresh status object for each config, so one extraction's failure does not carry
            // over to the next.
            ReflectionStatus outcome = new ReflectionStatus();

            if (!gatherForConfig(config, clazzPojo, poClassName, name, args,
                t, invocationResult, dataGathererConfig, outcome))
                break;
            if (AgentFlags.shortCircuitMode != 0)
                break;
        }
    }

    protected boolean gatherForConfig(POJODataGathererConfig config,
        Object pojo, String poClassName, String methodName, Object[] methodArguments,
        Throwable thrown, Object invocationResult,
        MethodInvocationDataGathererConfig dataGathererConfig, ReflectionStatus outcome) {
        String gatheredText = DataGatherFilter.gatherString(pojo,
            poClassName, methodName, methodArguments, invocationResult,
            dataGathererConfig, outcome);

        // On failure, the status message is stored in place of the value, so the config name still
        // gets an entry that records why extraction failed.
        if (!(outcome.isSuccessful())) {
            gatheredText = outcome.getMessage();
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.valueOf(String.valueOf(strings[1])).concat(
                String.valueOf(gatheredText)) + strings[2]
                    + dataGathererConfig.getName());
        }

        // Returns false when the key or item limit refused the value, which ends gatherData's
        // loop.
        return addValue(dataGathererConfig.getName(), gatheredText);
    }

    /**
     * Debug and summary text fragments, built once when the class loads and indexed by the code
     * above.
     */
    private static final String[] strings = {
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")),
            decodeChars(stringToChars("")) };

    private static char[] stringToChars(String s) {
        char[] chars = s.toCharArray();
        // Only single-character input gets this extra XOR before decodeChars.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x15);
        }
        return chars;
    }

    // Decodes an encoded string constant with a repeating five-value XOR key
    private static String decodeChars(char[] chars) {
        for (int i = 0; chars.length > i; ++i) {
            char current = chars[i];
            int key;
            switch (i % 5) {
            case 0:
                key = 100;
                break;
            case 1:
                key = 120;
                break;
            case 2:
                key = 84;
                break;
            case 3:
                key = 100;
                break;
            default:
                key = 21;
                break;
            }
            chars[i] = (char) (current ^ key);
        }

        // Interning returns the pooled instance for equal text.
        return new String(chars).intern();
    }
}
