/*
 * Holds the call graph of a process snapshot: its root elements, the number of roots, a total
 * element count and a queue of call elements.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.util.collections.ElementQueue;

/** The call graph of a process snapshot. */
public class ProcessCallGraph {
    /**
     * Not worked out from roots.length, so the two can differ.
     */
    private int numRoots;
    private CallElement[] roots;
    private int totalElementCount;

    public void setNumRoots(int numRoots) {
        this.numRoots = numRoots;
    }

    public void setRoots(CallElement[] roots) {
        this.roots = roots;
    }

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    /**
     * Returns the stored array itself, which is null until setRoots is called.
     */
    public CallElement[] getRoots() {
        return roots;
    }

    private ElementQueue<CallElement> callElementQueue;

    public void setCallElementQueue(ElementQueue<CallElement> callElementQueue) {
        this.callElementQueue = callElementQueue;
    }
}
