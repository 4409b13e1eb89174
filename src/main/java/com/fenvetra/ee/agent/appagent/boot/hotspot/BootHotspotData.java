package com.fenvetra.ee.agent.appagent.boot.hotspot;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * One thread's raw hotspot data, kept on the boot class path so that instrumented code of every
 * class loader reaches it. Each finished hotspot call takes three ints of the run data: the
 * negated transformation id, and its start and end time since the transaction's start (in ms, or
 * in ns of thread CPU time when CPU time is collected). The stack holds the run-data offset of
 * each open call; a negative entry marks a call whose trimmed children were kept.
 */
public class BootHotspotData {
    /** The wall clock in ms, as the hotspot entry points last read it. */
    public static volatile long currentTime;
    public static final ThreadCPUGetter threadCPUGetter = new ThreadCPUGetter();
    private static volatile boolean globalCollectCPU;
    private static volatile BootHotspotData[] hotspotArray;
    private static volatile ThreadLocal<BootHotspotData> hotspotThreadLocal;
    private static volatile boolean failureReported;

    /** Calls shorter than this are dropped from the run data. */
    public int HOTSPOT_TRIM_THRESHOLD_MS;
    public boolean collectCPU;
    public boolean corrupted;
    public boolean tolerateStackCorruption;
    public long txnStartTime;
    public long mostRecentTime;
    public int stackPtr;
    public int dataPtr;
    public int callCount;
    public final int[] startTime;
    public final int[] stack;
    public final boolean[] isExitPoint;
    public final int[] runData;
    private final INonBootHotspotData nonBootData;
    private String txnName;
    private long btId;
    private boolean initialized;

    /** Reads the current thread's CPU time in ns. */
    public static class ThreadCPUGetter {
        private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

        public long getCPUTimeForCurrentThread() {
            return threads.getCurrentThreadCpuTime();
        }
    }

    /** @param hotspotCount the most hotspot calls that one transaction records */
    public BootHotspotData(INonBootHotspotData nonBootData, int hotspotCount) {
        this.nonBootData = nonBootData;
        this.startTime = new int[hotspotCount];
        this.stack = new int[hotspotCount];
        this.isExitPoint = new boolean[hotspotCount];
        this.runData = new int[hotspotCount * 3];
    }

    /** The threads' data by thread id, for ids below its length. */
    public static void setHotspotArray(BootHotspotData[] hotspots) {
        hotspotArray = hotspots;
    }

    /** The data of threads whose id is past the array. */
    public static void setHotspotThreadLocal(ThreadLocal<BootHotspotData> threadLocal) {
        hotspotThreadLocal = threadLocal;
    }

    /** The current thread's data, or null while it tracks no transaction. */
    public static BootHotspotData forCurrentThread() {
        long id = Thread.currentThread().getId();
        BootHotspotData[] hotspots = hotspotArray;
        if (hotspots != null && id < hotspots.length) {
            return hotspots[(int) id];
        }
        ThreadLocal<BootHotspotData> threadLocal = hotspotThreadLocal;
        return threadLocal == null ? null : threadLocal.get();
    }

    public static boolean isGlobalCollectCPU() {
        return globalCollectCPU;
    }

    /** Reports the first failure of the hotspot entry points, which must not reach the application. */
    public static void gotException(Throwable t, String context) {
        if (!failureReported) {
            failureReported = true;
            System.err.println("Hotspot recording failed (" + context + "): " + t);
        }
    }

    public INonBootHotspotData getNonBootHotspotData() {
        return nonBootData;
    }

    /** Clears the data for a new transaction. */
    public void resetData() {
        stackPtr = 0;
        dataPtr = 0;
        callCount = 0;
        corrupted = false;
        collectCPU = false;
        initialized = false;
        txnName = null;
        btId = 0;
        HOTSPOT_TRIM_THRESHOLD_MS = nonBootData.getTrimThreshold();
    }

    public void setCollectCPU(boolean collectCPU) {
        this.collectCPU = collectCPU;
    }

    public void setTolerateStackCorruption(boolean tolerate) {
        this.tolerateStackCorruption = tolerate;
    }

    public void setTxnName(String txnName) {
        this.txnName = txnName;
    }

    public String getTxnName() {
        return txnName;
    }

    /** Starts the recording: from now on the thread's hotspot calls are recorded. */
    public void setBTid(long btId) {
        this.btId = btId;
        this.initialized = true;
    }

    public long getBtId() {
        return btId;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public long getTxnStartTime() {
        return txnStartTime;
    }

    public int getCallCount() {
        return callCount;
    }

    public int getStackPtr() {
        return stackPtr;
    }

    public int getDataPtr() {
        return dataPtr;
    }

    /** The ints of run data in use. */
    public int size() {
        return dataPtr;
    }

    public int[] getRunData() {
        return runData;
    }

    public boolean isCorrupted() {
        return corrupted;
    }

    /** Marks the innermost open call as an exit point. */
    public void markStackPointerAsExit() {
        if (stackPtr > 0) {
            isExitPoint[stackPtr - 1] = true;
        }
    }

    /** Whether the innermost open call is an exit point; true when no call is open. */
    public boolean isLastHotspotAnExitPoint() {
        return stackPtr == 0 || isExitPoint[stackPtr - 1];
    }

    public String toString() {
        return "txn " + txnName + " (" + btId + ") calls " + callCount + ", data " + dataPtr + ", stack " + stackPtr
                + (corrupted ? ", corrupted" : "");
    }
}
