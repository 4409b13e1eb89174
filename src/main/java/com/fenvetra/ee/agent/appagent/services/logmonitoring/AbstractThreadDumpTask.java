package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ThreadInfo;
import java.util.Date;

/**
 * Takes a thread dump of this JVM and appends it to a file, once or each time it runs.
 */
public abstract class AbstractThreadDumpTask implements Runnable {

    protected final AgentLogger logger;

    protected final String agentId;

    protected final String uniqueJvmId;

    protected final String operationRequestId;

    protected final String accountId;

    protected final String threadDumpFilePath;

    protected final boolean recurring;

    protected AbstractThreadDumpTask(AgentLogger logger, String agentId, String uniqueJvmId, String operationRequestId,
                                     String accountId, String threadDumpFilePath) {
        this(logger, agentId, uniqueJvmId, operationRequestId, accountId, threadDumpFilePath, false);
    }

    protected AbstractThreadDumpTask(AgentLogger logger, String agentId, String uniqueJvmId, String operationRequestId,
                                     String accountId, String threadDumpFilePath, boolean recurring) {
        this.logger = logger;
        this.agentId = agentId;
        this.uniqueJvmId = uniqueJvmId;
        this.operationRequestId = operationRequestId;
        this.accountId = accountId;
        this.threadDumpFilePath = threadDumpFilePath;
        this.recurring = recurring;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public void run() {
        dumpAllThreads();
    }

    /** Takes the dump and hands it to {@link #writeSnapshot}. */
    public abstract void dumpAllThreads();

    protected abstract void writeThreads(ThreadInfo[] threadInfos, PrintWriter writer);

    /** Appends the snapshot, under a header naming the time, agent, JVM, account and request, to the dump file. */
    protected void writeSnapshot(ThreadDumpSnapshot snapshot) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(threadDumpFilePath, true))) {
            writer.println(new Date(snapshot.getTimestamp()) + " agent=" + agentId + " jvm=" + uniqueJvmId
                    + " account=" + accountId + " request=" + operationRequestId);
            writeThreads(snapshot.getThreadInfos(), writer);
        } catch (IOException e) {
            logger.error("Could not write thread dump to " + threadDumpFilePath, e);
        }
    }
}
