/*
 * A mutable holder with only the implicit no-argument constructor. Until a setter runs, each
 * object field and id array is null and the EUM flag is false, so readers must be ready for null
 * values. Each setter stores its value exactly as given, including null. Each getter returns the
 * stored object itself.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;

/** The settings of one business transaction that the controller sends with a configuration answer. */
public class BTConfiguration {
    private SLA sla;
    private BTRequestThresholds requestThresholds;
    private SnapshotCollectionPolicy policy;
    /**
     * The getter returns this same array, not a copy, so writing to the array through either side
     * changes what the other side sees.
     */
    private long[] dataGathererIds;
    /**
     * Like the gatherer ids, this array is shared by reference with whoever set it and whoever
     * reads it.
     */
    private long[] asyncTransactionConfigIds;
    private boolean enabledForEUM;

    public SLA getSla() {
        return sla;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }

    public BTRequestThresholds getRequestThresholds() {
        return requestThresholds;
    }

    public void setRequestThresholds(BTRequestThresholds requestThresholds) {
        this.requestThresholds = requestThresholds;
    }

    public SnapshotCollectionPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(SnapshotCollectionPolicy policy) {
        this.policy = policy;
    }

    public long[] getDataGathererIds() {
        return dataGathererIds;
    }

    public void setDataGathererIds(long[] dataGathererIds) {
        this.dataGathererIds = dataGathererIds;
    }

    public long[] getAsyncTransactionConfigIds() {
        return asyncTransactionConfigIds;
    }

    public void setAsyncTransactionConfigIds(long[] asyncTransactionConfigIds) {
        this.asyncTransactionConfigIds = asyncTransactionConfigIds;
    }

    public boolean isEnabledForEUM() {
        return enabledForEUM;
    }

    public void setEnabledForEUM(boolean enabledForEUM) {
        this.enabledForEUM = enabledForEUM;
    }
}
