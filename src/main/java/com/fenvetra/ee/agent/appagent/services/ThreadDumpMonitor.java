/*
 * Produces thread dumps of the current JVM through the platform ThreadMXBean and writes them as
 * stack-trace text. dumpAllThreads captures every live thread with its locked monitors and
 * synchronizers, wraps the result and the current time in a ThreadDumpSnapshot, and hands it to
 * writeSnapshot. The writeThreads override renders the threads to a PrintWriter. It uses
 * writeThread for each header, frames and monitor lines, and writeLockedSynchronizers for owned
 * synchronizers. Text fragments and linePrefix are static fields filled once at class load.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadDumpSnapshot;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadDumpMonitor extends com.fenvetra.ee.agent.appagent.services.logmonitoring.AbstractThreadDumpTask {
    /**
     * Each instance gets its own reference to the platform thread bean.
     */
    private ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    /**
     * Set by the static initializer and put in front of every frame, monitor, lock-owner and
     * synchronizer line.
     */
    private static String linePrefix = null;

    public ThreadDumpMonitor(AgentLogger agentLogger, String agentId, String threadDumpFilePath, String operationRequestId,
                             String accountId, String uniqueJvmId) {
        // Arguments are reordered for the base class: uniqueJvmId comes before operationRequestId,
        // and threadDumpFilePath comes last.
        super(agentLogger, agentId, uniqueJvmId, operationRequestId, accountId, threadDumpFilePath);
    }

    public ThreadDumpMonitor(AgentLogger agentLogger, String agentId, String threadDumpFilePath, String operationRequestId,
                             String accountId, String uniqueJvmId, boolean recurring) {
        // Same argument order as the other constructor, plus the recurring flag.
        super(agentLogger, agentId, uniqueJvmId, operationRequestId, accountId, threadDumpFilePath, recurring);
    }

    @Override
    public void dumpAllThreads() {
        // Both flags must be true for getLockedMonitors and getLockedSynchronizers to return data.
        // On a JVM without monitor or synchronizer usage support, this call throws
        // UnsupportedOperationException.
        ThreadInfo[] threadInfos = threadBean.dumpAllThreads(true, true);
        writeSnapshot(new ThreadDumpSnapshot(System.currentTimeMillis(), threadInfos));
    }

    @Override
    protected void writeThreads(ThreadInfo[] threadInfos, PrintWriter writer) {
        final boolean loggingCompatiblePhase = AgentFlags.branchToggle;
        writer.println();
        writer.println(strings[8]);
        writer.println();
        // Each thread's header and frames are written before its synchronizer block.
        for (ThreadInfo threadInfo : threadInfos) {
            writeThread(threadInfo, writer);
            writeLockedSynchronizers(threadInfo.getLockedSynchronizers(), writer);
            if (loggingCompatiblePhase) break;
        }
        writer.println();
        if (AgentFlags.branchCounter != 0) {
            AgentFlags.branchToggle = (!loggingCompatiblePhase);
        }
    }


    private void writeThread(ThreadInfo threadInfo, PrintWriter writer) {
        final boolean loggingCompatiblePhase = AgentFlags.branchToggle;
        StringBuilder sb = new StringBuilder();
        writeThreadHeader(threadInfo, writer);
        StackTraceElement[] stackElementArr = threadInfo.getStackTrace();
        MonitorInfo[] lockedMonitors = threadInfo.getLockedMonitors();
        // Index i is the stack depth, so a monitor whose getLockedStackDepth is 0 is printed under
        // the top frame. A monitor with a negative depth matches no frame and is not printed.
        for (int i = 0; i < stackElementArr.length; i++) {
            // One builder is reused; each line resets it first.
            sb.setLength(0);
            StackTraceElement stackElement = stackElementArr[i];
            sb.append(linePrefix).append(strings[1]).append(stackElement.toString());
            writer.println(sb.toString());
            // All monitors are scanned for every frame, so the cost grows as frames times
            // monitors.
            for (MonitorInfo monitorIfo : lockedMonitors) {
                if (monitorIfo.getLockedStackDepth() == i) {
                    sb.setLength(0);
                    sb.append(linePrefix).append(strings[0]).append(monitorIfo);
                    writer.println(sb.toString());
                    if (loggingCompatiblePhase) break;
                }
                if (loggingCompatiblePhase) break;
            }
            if (loggingCompatiblePhase) break;
        }
        writer.println();
    }

    private void writeThreadHeader(ThreadInfo threadInfo, PrintWriter writer) {
        StringBuilder sb = new StringBuilder();
        // Name, id and state go on one line, followed by the optional lock, suspended and
        // in-native markers.
        sb.append("").append(threadInfo.getThreadName()).append("").append(strings[7]).append(threadInfo.getThreadId()).append(strings[2])
                .append(threadInfo.getThreadState());
        if (threadInfo.getLockName() != null) {
            sb.append(strings[5]).append(threadInfo.getLockName());
        }
        if (threadInfo.isSuspended()) {
            sb.append(strings[3]);
        }
        if (threadInfo.isInNative()) {
            sb.append(strings[4]);
        }
        writer.println(sb.toString());
        // Non-null only when the thread is blocked on, or waiting for, a lock that another thread
        // owns.
        if (threadInfo.getLockOwnerName() != null) {
            writer.println(linePrefix + strings[6] + threadInfo.getLockOwnerName() + strings[7]
                    + threadInfo.getLockOwnerId());
        }
    }

    private void writeLockedSynchronizers(LockInfo[] lockInfos, PrintWriter writer) {
        final boolean loggingCompatiblePhase = AgentFlags.branchToggle;
        StringBuilder sb = new StringBuilder();
        // The count line is written even when there are no synchronizers, followed by one line per
        // synchronizer.
        sb.append(linePrefix).append(strings[10]).append(lockInfos.length);
        writer.println(sb.toString());
        for (LockInfo lockInfo : lockInfos) {
            sb.setLength(0);
            sb.append(linePrefix).append(strings[9]).append(lockInfo);
            writer.println(sb.toString());
            if (loggingCompatiblePhase) break;
        }
        writer.println();
    }

    static private final String[] strings = {"", "", "", "", "", "", "", "", "", "", ""};
    static {
        // Each entry goes through prepare and then decode.
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode(prepare(strings[i]));
        }
        linePrefix = decode(prepare(""));
    }

    /**
     * toCharArray gives a fresh array, so the in-place changes here and in decode leave the source
     * string unchanged.
     */
    static private char[] prepare(String str) {
        char[] strArray = str.toCharArray();
        // single-character strings carry an extra mask on their first character
        if (strArray.length == 1) {
            strArray[0] ^= 0x33;
        }
        return strArray;
    }

    /**
     * Mutates the given array in place; for example, index 6 uses the case-1 key.
     */
    static private String decode(char[] strArray) {
        for (int i = 0, len = strArray.length; i < len; i++) {
            // XOR each character with a five-character rotating key
            switch (i % 5) {
                case 0:
                    strArray[i] = (char) (strArray[i] ^ 95);
                    break;
                case 1:
                    strArray[i] = (char) (strArray[i] ^ 47);
                    break;
                case 2:
                    strArray[i] = (char) (strArray[i] ^ 111);
                    break;
                case 3:
                    strArray[i] = (char) (strArray[i] ^ 21);
                    break;
                default: //case 4
                    strArray[i] = (char) (strArray[i] ^ 51);
                    break;
            }
        }
        return (new String(strArray)).intern();
    }
}
