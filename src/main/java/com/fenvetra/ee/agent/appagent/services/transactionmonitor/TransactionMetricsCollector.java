/*
 * Aggregates per-endpoint call statistics. record finds or creates a TopSummaryStatsCollector
 * keyed by endpoint name and writes one row into its store, switching to an evicting insert once
 * the store holds MIN_SAMPLE_COUNT rows. snapshotAndReset hands the current map to the caller and
 * installs an empty one, so each snapshot holds only records made since the previous swap.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.ValidatingMap;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class TransactionMetricsCollector
        implements StatsAggregator {
    private static final Logger logger = Logger.getLogger(decodeString(encodeChars("")));
    /**
     * Threshold used by recordTo: a store with 99 rows takes put, one with 100 or more takes
     * putEvicting.
     */
    private static final int MIN_SAMPLE_COUNT = 100;
    /**
     * BoundedMap with capacity argument 1000, backing only the first metricsMap.
     */
    private final BoundedMap<String, TopSummaryStatsCollector> cache = new BoundedMap(1000);
    /**
     * Starts as a ValidatingMap over cache, given the TransactionEntryPointType keys;
     * snapshotAndReset replaces it with a plain HashMap, so later maps have neither wrapper.
     */
    private Map<String, TopSummaryStatsCollector> metricsMap =
            new ValidatingMap(this.cache, ConstantKeys.keysFor(TransactionEntryPointType.class), strings[8], strings[9]);

    public void record(String tuId, String serviceEndPointName, String metricName, int successfulCalls, int failedCalls, int averageResponseTime, int totalResponseTime, String type)
    {
        // The collector is keyed by serviceEndPointName; tuId only becomes part of the stored row.
        recordTo(getOrCreateStats(serviceEndPointName).getStatsStore(), MIN_SAMPLE_COUNT, tuId, serviceEndPointName, metricName, successfulCalls, failedCalls, averageResponseTime, totalResponseTime, type);


    }

    private void recordTo(TransactionHashTable currentStats, int minSamples, String tuId, String serviceEndPointName, String metricName, int successfulCalls, int failedCalls, int averageResponseTime, int totalResponseTime, String type)
    {
        // The guard avoids building the long concatenated message when debug logging is off.
        if (logger.isDebugEnabled())
        {
            logger.debug(strings[5] + tuId + strings[7] + serviceEndPointName + strings[6] + metricName + strings[4] + successfulCalls + strings[0] + failedCalls + strings[3] + averageResponseTime + strings[1] + totalResponseTime + strings[2] + type + "");
        }

        // size() counts rows already in this endpoint's store: 100 rows leads to putEvicting, 42
        // to put.
        if (currentStats.size() >= minSamples)
        {
            currentStats.putEvicting(tuId, type, metricName, serviceEndPointName, successfulCalls, failedCalls, averageResponseTime, totalResponseTime);
        } else
        {
            currentStats.put(tuId, type, metricName, serviceEndPointName, successfulCalls, failedCalls, averageResponseTime, totalResponseTime);
        }
    }

    private TopSummaryStatsCollector getOrCreateStats(String tuId)
    {
        TopSummaryStatsCollector stats = this.metricsMap.get(tuId);
        // The first record for a key creates its collector; later calls reuse it until the map is
        // swapped out.
        if (null == stats)
        {
            stats = new TopSummaryStatsCollector();
            this.metricsMap.put(tuId, stats);
        }
        return stats;
    }

    public Map<String, TopSummaryStatsCollector> snapshotAndReset()
    {
        // record reads the field on each call, so the returned map receives no further writes once
        // the new map is in place.
        Map<String, TopSummaryStatsCollector> snapShot = this.metricsMap;
        this.metricsMap = new HashMap();
        return snapShot;
    }

    /**
     * Debug-log fragments plus the two extra ValidatingMap constructor arguments, by index.
     */
    private static final String[] strings = {decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars(""))};


    private static char[] encodeChars(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Only single-character input is XORed, with octal 017 (15).
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ '\017');
        }
        return chars;
    }


    // Reverses the XOR masking applied to the string constants.
    private static String decodeString(char[] chars)
    {
        char[] dycryptedChar = chars;
        // In place, by index % 5, chars are XORed with 026 (22), 'd' (100), '=' (61), 'i' (105)
        // and 017 (15); the result is interned.
        for (int i = 0; dycryptedChar.length > i; i++)
        {
            switch (i % 5)
            {
                case 0:
                    dycryptedChar[i] = (char) (dycryptedChar[i] ^ '\026');
                    break;
                case 1:
                    dycryptedChar[i] = (char) (dycryptedChar[i] ^ 'd');
                    break;
                case 2:
                    dycryptedChar[i] = (char) (dycryptedChar[i] ^ '=');
                    break;
                case 3:
                    dycryptedChar[i] = (char) (dycryptedChar[i] ^ 'i');
                    break;
                default:
                    dycryptedChar[i] = (char) (dycryptedChar[i] ^ '\017');
            }
        }
        return (new String(dycryptedChar)).intern();
    }
}
