/*
 * Holds the allocation graph of a process snapshot: its root elements, the number of roots, a
 * total element count and a queue of allocation elements, each set through its own setter.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.util.collections.ElementQueue;

/** The allocation graph of a process snapshot. */
public class ProcessAllocationGraph {
    /**
     * Set on its own and not worked out from the roots array's length.
     */
    private int numRoots;
    private AllocationElement[] roots;
    private int totalElementCount;

    public void setNumRoots(int numRoots) {
        this.numRoots = numRoots;
    }

    /**
     * The caller's array is stored by reference.
     */
    public void setRoots(AllocationElement[] roots) {
        this.roots = roots;
    }

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    private ElementQueue<AllocationElement> allocationElementQueue;

    public void setAllocationElementQueue(ElementQueue<AllocationElement> allocationElementQueue) {
        this.allocationElementQueue = allocationElementQueue;
    }
}
