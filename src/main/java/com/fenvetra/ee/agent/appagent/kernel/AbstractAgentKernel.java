package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.util.ZipArchiver;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

/**
 * The kernel delegate of Java EE application servers: it also sets up the entry and exit point
 * handlers of transactions, the performance counters and the files of the support archive.
 */
public abstract class AbstractAgentKernel extends KernelDelegate {
    public abstract void configureFileSender(File[] agentJarFiles, ZipArchiver zipArchiver, File agentLogDir,
                                             FileFilter backupFileFilter);

    /** Registers the performance counters of every kind of agent: none beyond those a kernel adds. */
    public void registerPerformanceCounters(Map<BTPerformanceCounterType, String> performanceCountersMap) {
    }
}
