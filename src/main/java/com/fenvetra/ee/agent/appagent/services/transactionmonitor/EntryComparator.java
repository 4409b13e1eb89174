package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Comparator;

/**
 * Orders the backend discovery rules of one exit point: the rule of the highest priority first.
 */
class EntryComparator implements Comparator<BackendDiscovery> {

    public int compare(BackendDiscovery first, BackendDiscovery second) {
        return Integer.compare(second.getPriority(), first.getPriority());
    }
}
