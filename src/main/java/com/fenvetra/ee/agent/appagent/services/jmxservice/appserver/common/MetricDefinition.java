/*
 * Describes one metric's name, display label, unit and reporting rules, with flags for suppression
 * and hiding and a plain usage counter. The four rule fields start at AVERAGE, AVERAGE, INDIVIDUAL
 * and REGULAR_COUNTER. Their setters ignore null, so a rule is never null. Name, label and unit
 * accept any value, null included.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

public class MetricDefinition {
    private String name;
    private String label;
    private String unit;
    private MetricAggregatorType aggregator = MetricAggregatorType.AVERAGE;
    private MetricTimeRollupType timeRollup = MetricTimeRollupType.AVERAGE;
    private MetricClusterRollupType clusterRollup = MetricClusterRollupType.INDIVIDUAL;
    private MetricHoleHandlingType holeHandling = MetricHoleHandlingType.REGULAR_COUNTER;
    private boolean suppressed = false;
    private boolean hidden = false;
    /**
     * Starts at zero and only grows through incrementCount; as an int it wraps past
     * Integer.MAX_VALUE.
     */
    private int count = 0;
    public int getCount(){
        return this.count;
    }
    public void incrementCount(){
        this.count++;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public MetricAggregatorType getAggregator() {
        return aggregator;
    }

    /**
     * A null argument leaves the current value; for example, setAggregator(null) on a new
     * definition keeps AVERAGE.
     */
    public void setAggregator(MetricAggregatorType aggregator) {
        if (null != aggregator) {
            this.aggregator = aggregator;
        }
    }

    public MetricTimeRollupType getTimeRollup() {
        return timeRollup;
    }

    public void setTimeRollup(MetricTimeRollupType timeRollup) {
        if (null != timeRollup) {
            this.timeRollup = timeRollup;
        }
    }

    public MetricClusterRollupType getClusterRollup() {
        return clusterRollup;
    }

    public void setClusterRollup(MetricClusterRollupType clusterRollup) {
        if (null != clusterRollup) {
            this.clusterRollup = clusterRollup;
        }
    }

    /**
     * Follows the same null rule as the other rule setters, so REGULAR_COUNTER stays until a
     * non-null type arrives.
     */
    public void setHoleHandling(MetricHoleHandlingType holeHandling) {
        if (holeHandling != null){
            this.holeHandling = holeHandling;
        }
    }

    public MetricHoleHandlingType getHoleHandling() {
        return holeHandling;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public String toString() {
        // Only name and unit are included; a null one prints as the text null.
        StringBuilder builder = new StringBuilder();
        builder.append("").append(name);
        builder.append("").append(unit);
        return builder.toString();
    }
}
