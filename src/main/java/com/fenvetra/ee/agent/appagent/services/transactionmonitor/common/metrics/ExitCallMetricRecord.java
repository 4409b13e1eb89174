/*
 * Adds an optional detail segment to the exit-call counter path of MetricRecord and carries an
 * enabled flag for callers. The second constructor takes the call name from an ExitCallInfo: its
 * display name when there is one, else the text of its identifying properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * The counter of an exit call: by the call's name and detail, or by the backend it reaches; its errors are counted
 * when it is enabled.
 */
public class ExitCallMetricRecord extends MetricRecord {

    private final String detailName;
    /**
     * Not part of the path, so it changes neither the metric name nor equality.
     */
    private final boolean enabled;

    public ExitCallMetricRecord(long componentId, BTPerformanceCounterType counterType, List<ExitPointEntry> exitPoints,
                                TransactionExitPointType exitPointType, String callName, boolean async, String detailName,
                                boolean enabled) {
        super(componentId, counterType, exitPoints, exitPointType, callName, async);
        this.detailName = detailName;
        this.enabled = enabled;
    }

    public ExitCallMetricRecord(long componentId, BTPerformanceCounterType counterType, List<ExitPointEntry> exitPoints,
                                TransactionExitPointType exitPointType, ExitCallInfo info, String exitPointName,
                                boolean async, boolean enabled) {
        // The call name is the display name unless that is null, else String.valueOf of the
        // identifying properties, which is the text null if those are null too. The exitPointName
        // argument becomes the detail name, so it ends up as the last path segment.
        this(componentId, counterType, exitPoints, exitPointType,
                info.getDisplayName() != null ? info.getDisplayName() : String.valueOf(info.getIdentifyingProperties()),
                async, exitPointName, enabled);
    }

    public String getDetailName() {
        return detailName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The detail comes after the MetricRecord path and before the counter key that toMetric adds.
     * For example, path 5|T|orders with detail db gives 5|T|orders|db. Since equals and hashCode
     * use getPath, records that differ only in detail are distinct.
     */
    protected String getPath() {
        return super.getPath() + (detailName == null ? "" : "|" + detailName);
    }
}
