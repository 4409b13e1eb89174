/*
 * Holds a single ThreadInfo of a dump; the getter returns the same instance that was passed to the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.lang.management.ThreadInfo;

/**
 * Holds one thread of a dump.
 */
public class ThreadInfoWrapper {

    private final ThreadInfo threadInfo;

    public ThreadInfoWrapper(ThreadInfo threadInfo) {
        this.threadInfo = threadInfo;
    }

    public ThreadInfo getThreadInfo() {
        return threadInfo;
    }
}
