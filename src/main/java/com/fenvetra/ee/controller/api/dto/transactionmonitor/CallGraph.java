/*
 * Holds the call graph of one transaction snapshot: the root call element, an optional hotspot
 * graph, a total element count, truncation details, CPU-time flags, excluded packages and a queue
 * of call elements. Every value is set on its own through a setter.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.util.collections.ElementQueue;

/** The call graph of a transaction snapshot. */
public class CallGraph {
    private boolean extendedCpuTimeEnabled;
    private String excludedPackages;
    private HotspotCallGraph hotspotCallGraph;
    /**
     * Root, totalElementCount and callElementQueue are set separately; nothing here keeps the
     * count in step with the tree under the root.
     */
    private CallElement root;
    private int totalElementCount;
    /**
     * Set separately from dataTruncationMessage, so the flag and the message can disagree.
     */
    private boolean dataTruncated;
    private boolean cpuTimeEnabled;
    private String dataTruncationMessage;

    public HotspotCallGraph getHotspotCallGraph() {
        return hotspotCallGraph;
    }

    public void setHotspotCallGraph(HotspotCallGraph hotspotCallGraph) {
        this.hotspotCallGraph = hotspotCallGraph;
    }

    public CallElement getRoot() {
        return root;
    }

    public void setRoot(CallElement root) {
        this.root = root;
    }

    public int getTotalElementCount() {
        return totalElementCount;
    }

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    public boolean isDataTruncated() {
        return dataTruncated;
    }

    public void setDataTruncated(boolean dataTruncated) {
        this.dataTruncated = dataTruncated;
    }

    public void setCpuTimeEnabled(boolean cpuTimeEnabled) {
        this.cpuTimeEnabled = cpuTimeEnabled;
    }

    public void setDataTruncationMessage(String dataTruncationMessage) {
        this.dataTruncationMessage = dataTruncationMessage;
    }

    public void setExcludedPackages(String excludedPackages) {
        this.excludedPackages = excludedPackages;
    }

    public void setExtendedCpuTimeEnabled(boolean extendedCpuTimeEnabled) {
        this.extendedCpuTimeEnabled = extendedCpuTimeEnabled;
    }

    /**
     * Set by its setter like the other fields, but this class gives no getter for it.
     */
    private ElementQueue<CallElement> callElementQueue;

    public void setCallElementQueue(ElementQueue<CallElement> callElementQueue) {
        this.callElementQueue = callElementQueue;
    }
}
