/*
 * Pairs a dump's capture time with its thread infos. AbstractThreadDumpTask.writeSnapshot prints
 * the time as a Date in the file header, so it is in epoch milliseconds.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.lang.management.ThreadInfo;

/**
 * The threads of the JVM at one moment.
 */
public class ThreadDumpSnapshot {

    private final long timestamp;

    private final ThreadInfo[] threadInfos;

    public ThreadDumpSnapshot(long timestamp, ThreadInfo[] threadInfos) {
        this.timestamp = timestamp;
        this.threadInfos = threadInfos;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ThreadInfo[] getThreadInfos() {
        return threadInfos;
    }
}
