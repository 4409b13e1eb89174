/*
 * Keeps transaction records in a TransactionHashTable and reports the top entries as
 * TopSummaryStatsItem objects. getTopSummaryStats sorts a snapshot array of the records with
 * TransactionRecordComparator and converts at most the first ten. Each item copies the record's
 * detail, type and timing figures, takes the caller's start time and a rollup type of 0, and names
 * this agent's component as the source. The destination identifier is derived from the record's
 * componentId text. It is either an application entity, an unresolved backend call id extracted by
 * BackendIdUtil, or a plain numeric component id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.protocol.BackendIdUtil;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionFlowItemIdentifier;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TopSummaryStatsCollector
{
    private static final String sessionPrefix = decodeString("".toCharArray());
    /**
     * Records are created through TransactionRecord.FACTORY and reached by callers through
     * getStatsStore.
     */
    TransactionHashTable statsStore = new TransactionHashTable (TransactionRecord.FACTORY);

    public TransactionHashTable getStatsStore()
    {
        return statsStore;
    }

    public Collection<TopSummaryStatsItem> getTopSummaryStats (long startTime)
    {
        int guard = AgentFlags.collectGuard;

        TransactionRecord[] topValues = statsStore.toArray();

        CollectionUtil.sort(topValues, new TransactionRecordComparator());

        // Example: 4 stored records give 4 items and 25 give 10. The count comes from size rather
        // than from the length of the array just taken.
        int limit = statsStore.size() < 10 ? statsStore.size() : 10;
        List<TopSummaryStatsItem> topSummaryStats = new ArrayList<TopSummaryStatsItem>(limit);

        for (int i = 0; i < limit; i++)
        {
            topSummaryStats.add(toSummaryStatsItem(topValues[i], startTime));
            if (guard != 0)
            { break; }
        }

        return topSummaryStats;
    }

    private TopSummaryStatsItem toSummaryStatsItem (TransactionRecord tksi, long startTime)
    {
        int guard = AgentFlags.collectGuard;
        TopSummaryStatsItem summary = new TopSummaryStatsItem();
        summary.setDetailString(tksi.getDetailString());

        summary.setType(tksi.type);
        summary.setRollupType(0);
        summary.setStartTime(startTime);

        summary.setMaxTime(tksi.getMaxTime());
        summary.setMinTime(tksi.getMinTime());
        summary.setTotalTime(tksi.getTotalTime());
        summary.setCount(tksi.getCount());

        // Must be non-null. Every branch parses part of it with Long.parseLong, so a non-numeric
        // id throws NumberFormatException out of getTopSummaryStats.
        String componentId = tksi.getComponentId();
        TransactionFlowItemIdentifier toIdentifier;

        // The labeled block lets the application branch leave before the generic identifier is
        // built.
        resolve:
        {
            if (componentId.startsWith(sessionPrefix))
            {
                // Skips the prefix and one separator character after it. Example: the prefix, a
                // separator and then 42 give application id 42.
                long appId = Long.parseLong(componentId.substring(sessionPrefix.length() + 1));
                toIdentifier = new TransactionFlowItemIdentifier(
                        new EntityDefinition(EntityType.APPLICATION, appId));
                if (guard == 0)
                { break resolve; }
            }
            toIdentifier = new TransactionFlowItemIdentifier();
            // An id that starts with a brace is reduced to its numeric part by BackendIdUtil and
            // recorded as an unresolved backend call, not as a component.
            if (componentId.startsWith("{"))
            {
                componentId = BackendIdUtil.extractId(componentId);
                toIdentifier.setUnresolvedBackendCallId(Long.parseLong(componentId));
                toIdentifier.setComponentIdentifier(false);
                if (guard != 0)
                {
                    toIdentifier.setComponentId(Long.parseLong(componentId));
                    toIdentifier.setComponentIdentifier(true);
                }
            }
            else
            {
                toIdentifier.setComponentId(Long.parseLong(componentId));
                toIdentifier.setComponentIdentifier(true);
            }
        }

        summary.setToIdentifier(toIdentifier);
        summary.setFromComponentId(TransactionMonitorAgentService.getComponentId());

        // Snapshot ids are copied into a fresh array. When there are none, an empty array is set
        // instead of null.
        if (tksi.getSnapshotIds().size() > 0)
        {
            String[] snapshotUUIDs = new String[tksi.getSnapshotIds().size()];
            CollectionUtil.toArray(tksi.getSnapshotIds(), snapshotUUIDs);

            summary.setSnapshotIds(snapshotUUIDs);
        }
        else
                { summary.setSnapshotIds(new String[0]); }

        return summary;
    }

    private static String decodeString(char[] chars)
    {
        int length = chars.length;

        for (int chars_off = 0; (length = length) > chars_off; chars_off++)
        {
            chars[chars_off] ^= new int[]{'f', '|', 'F', 4, 5}[chars_off % 5];
        }

        return (new String(chars)).intern();
    }
}
