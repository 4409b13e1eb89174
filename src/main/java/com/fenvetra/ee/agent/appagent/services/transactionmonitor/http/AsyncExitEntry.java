package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

/**
 * An asynchronous exit call that a transaction started: the object (the request, its future) that
 * the call goes on with in another thread.
 */
public class AsyncExitEntry {

    private final Object monitoredObject;

    public AsyncExitEntry(Object monitoredObject) {
        this.monitoredObject = monitoredObject;
    }

    public Object getMonitoredObject() {
        return monitoredObject;
    }
}
