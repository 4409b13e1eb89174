/*
 * Reporting calls with no state of their own: metric calls whose names fix the aggregation, a
 * general form that takes the aggregator and roll-ups as strings, events carrying string property
 * maps, and snapshot data.
 */
package com.appdynamics.apm.appagent.api;

import java.util.Map;
import java.util.Set;

/**
 * Lets application code report its own metrics, events and snapshot data through the agent.
 */
public interface IMetricAndEventReporter
{
    void reportAverageMetric(String metricName, long value);

    void reportSumMetric(String metricName, long value);

    void reportObservedMetric(String metricName, long value);

    void reportMetric(String metricName, long value, String aggregatorType, String timeRollUp, String clusterRollUp);

    void publishErrorEvent(String msg, Map<String, String> properties, boolean shouldCollapse);

    void publishErrorEvent(String msg, Map<String, String> properties, String groupID, boolean shouldCollapse);

    void publishInfoEvent(String msg, Map<String, String> properties);

    void publishInfoEvent(String msg, Map<String, String> properties, String groupID);

    void publishEvent(String msg, String notificationSeverity, String eventType, Map<String, String> properties);

    /**
     * The scopes set takes DataScope values, so one entry can go to snapshots, analytics or both.
     */
    boolean addSnapshotData(String key, Object data, Set<DataScope> dataScopes);
}
