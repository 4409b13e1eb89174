package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * A socket that the application opened while the node's name is still being found: its port is
 * its priority, the lowest port taking the name's number.
 */
class PendingEntry {
    final int priority;
    boolean logged;

    PendingEntry(int priority) {
        this.priority = priority;
    }
}
