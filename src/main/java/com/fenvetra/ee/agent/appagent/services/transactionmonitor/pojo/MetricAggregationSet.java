/*
 * Holds four aggregators in public fields plus two name-keyed BoundedMaps, a primary and a
 * secondary, each with its own get, put and remove methods. The put methods go through
 * putIfAbsent, and the remove methods return what the map removed. The constructor also reads and
 * may flip the shared AgentFlags.guardFlag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.BoundedMap;

public class MetricAggregationSet
{
    public MetricAggregator firstAggregator;
    public MetricAggregator secondAggregator;

    public MetricAggregator thirdAggregator;
    public MetricAggregator fourthAggregator;

    private BoundedMap<String, MetricAggregator> aggregatorsByName;
    private BoundedMap<String, MetricAggregator> secondaryAggregatorsByName;

    public MetricAggregationSet(MetricAggregator firstAggregator, MetricAggregator secondAggregator, MetricAggregator thirdAggregator, MetricAggregator fourthAggregator)
    {
        boolean guard = AgentFlags.guardFlag;
        this.aggregatorsByName = new BoundedMap<String, MetricAggregator>();
        this.secondaryAggregatorsByName = new BoundedMap<String, MetricAggregator>();
        this.firstAggregator = firstAggregator;
        this.thirdAggregator = thirdAggregator;
        this.secondAggregator = secondAggregator;
        this.fourthAggregator = fourthAggregator;
        // When guardCounter, which InfoPointGathererManager increments, is non-zero, guardFlag is
        // set to the opposite of the value read on entry, so each such construction toggles it;
        // for example, false becomes true, and the next construction sets it back to false.
        if(AgentFlags.guardCounter != 0) {
            AgentFlags.guardFlag = !guard;
        }
    }

    public MetricAggregator getAggregatorByName(String name)
    {
        return aggregatorsByName.get(name);
    }

    public void putAggregatorByName(String name, MetricAggregator aggregator)
    {
        aggregatorsByName.putIfAbsent(name, aggregator);
    }

    public MetricAggregator getSecondaryAggregatorByName(String name)
    {
        return secondaryAggregatorsByName.get(name);
    }

    public void putSecondaryAggregatorByName(String name, MetricAggregator aggregator)
    {
        secondaryAggregatorsByName.putIfAbsent(name, aggregator);
    }

    public MetricAggregator removeAggregatorByName(String name)
    {
        return aggregatorsByName.remove(name);
    }

    public MetricAggregator removeSecondaryAggregatorByName(String name)
    {
        return secondaryAggregatorsByName.remove(name);
    }
}
