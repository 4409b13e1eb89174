package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CallStackSampling;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.agent.util.BoundedCollection;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigSource;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CallStackSampler3 implements CleanupHook, CallStackSampling
{
    private static final ThreadMXBean threadMXBean;
    private static final Logger logger;
    private final boolean debug;
    /** Thread safe */
    private static final AtomicBoolean samplingEnabled;

    public static void setSamplingEnabled(boolean newValue) {
        samplingEnabled.set(newValue);
    }

    public static boolean isSamplingEnabled() {
        return samplingEnabled.get();
    }

    public CallStackSampler3() {
        this.debug = CallStackSampler3.logger.isDebugEnabled();
        this.pendingRequests = new BoundedCollection<CallStackSampler2>(500);
    }
    
    public synchronized void register(CallStackSampler2 snapshot, ConfigSource configSource, int intervalMS) {
        this.pendingRequests.add(snapshot);
        if (this.debug) {
            this.logger.debug(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3.encodedStrings[8] + snapshot.getTransaction());
        }
        // The sampling task is scheduled when the first snapshot registers
        if (this.pendingRequests.size() == 1) {
            this.scheduledTask = configSource.scheduleAtFixedRate(this, intervalMS, intervalMS, AgentTimeUnit.MILLISECONDS);
            this.interval = intervalMS;
            if (AgentFlags.flowControl == 0) {
                return;
            }
        }
        if (this.scheduledTask == null) {
            this.logger.warn(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3.encodedStrings[7]);
        }
    }
    
    public synchronized void unregister(CallStackSampler2 snapshot, ConfigSource configSource) {
        this.pendingRequests.remove(snapshot);
        if (this.debug) {
            this.logger.debug(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3.encodedStrings[0] + snapshot.getTransaction());
        }
        // The sampling task is cancelled when the last snapshot unregisters
        if (this.pendingRequests.size() == 0) {
            this.scheduledTask.cancel(false);
            configSource.unschedule(this);
            this.scheduledTask = null;
            if (AgentFlags.flowControl == 0) {
                return;
            }
        }
        if (this.scheduledTask == null) {
            this.logger.warn(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3.encodedStrings[1]);
        }
    }
    
    public void run() {
        int n = AgentFlags.flowControl;
        if (this.pendingRequests.size() == 0) {
            return;
        }
        if (CallStackSampler3.logger.isTraceEnabled()) {
            CallStackSampler3.logger.trace(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3.encodedStrings[6] + this.pendingRequests.size());
        }
        final HashMap<Long, CallStackSampler2> currentSamples = new HashMap<Long, CallStackSampler2>();
        this.startTime = Clock.now();
        final boolean isSamplingEnabled = CallStackSampler3.samplingEnabled.get();
        try {
            this.collectStacks(currentSamples);
            if (CallStackSampler3.logger.isTraceEnabled()) {
                CallStackSampler3.logger.trace(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3.encodedStrings[5] + currentSamples.size());
            }
            if (currentSamples.size() > 0) {
                final long[] sampleThreadIds = new long[currentSamples.size()];
                int i = 0;
                final Iterator<Long> iterator = currentSamples.keySet().iterator();
                while (iterator.hasNext()) {
                    sampleThreadIds[i] = currentSamples.get(iterator.next()).getTransaction().getThread().getId();
                    ++i;
                    if (n != 0) {
                        break;
                    }
                }
                final long startTime = Clock.now();
                final ThreadInfo[] threadInfo = CallStackSampler3.threadMXBean.getThreadInfo(sampleThreadIds, Integer.MAX_VALUE);
                final long endTime = Clock.now();
                int n2 = 0;
                final Iterator<Long> iterator2 = currentSamples.keySet().iterator();
                while (iterator2.hasNext()) {
                    final CallStackSampler2 callStackSampler2 = currentSamples.get(iterator2.next());
                    if (threadInfo[n2] == null) {
                        ++n2;
                        continue;
                    }
                    final StackTraceElement[] stackFrames = threadInfo[n2].getStackTrace();
                    final Snapshot.CpuTimeCapture cpuTimeCapture = callStackSampler2.getCpuTimeCapture();
                    long n3 = 0L;
                    if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
                        n3 = CallStackSampler3.threadMXBean.getThreadCpuTime(sampleThreadIds[n2]) / NANOS_PER_MILLI;
                    }
                    callStackSampler2.addSnapshot(new BlockedThreadCallStack(startTime, stackFrames, null, threadInfo[n2], n3, cpuTimeCapture, isSamplingEnabled));
                    if (this.debug) {
                        callStackSampler2.recordSample(startTime, endTime);
                    }
                    ++n2;
                    if (n != 0) {
                        break;
                    }
                }
            }
        }
        finally {
            this.finishAll(currentSamples);
        }
    }
    
    private void collectStacks(final HashMap<Long, CallStackSampler2> currentSamples) {
        int n = AgentFlags.flowControl;
        final Iterator<CallStackSampler2> iterator = this.pendingRequests.iterator();
        while (iterator.hasNext()) {
            final CallStackSampler2 callStackSampler2 = iterator.next();
            boolean b = false;
            try {
                b = callStackSampler2.acquireLock(SnapshotManager2.getCallStackDepth());
                if (b) {
                    try {
                        if (callStackSampler2.canRun()) {
                            currentSamples.put(callStackSampler2.snapshotId, callStackSampler2);
                            b = false;
                        }
                    }
                    catch (Error error) {
                        currentSamples.remove(callStackSampler2.snapshotId);
                        CallStackSampler3.logger.warn(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3.encodedStrings[4], error);
                        throw error;
                    }
                    catch (RuntimeException ex) {
                        currentSamples.remove(callStackSampler2.snapshotId);
                        this.logger.warn(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3.encodedStrings[3], (Throwable)ex);
                    }
                }
            }
            finally {
                // Release the lock of a snapshot that was locked but not queued for sampling
                if (b && !currentSamples.containsKey(callStackSampler2.snapshotId)) {
                    callStackSampler2.releaseLock();
                }
            }
            if (n != 0) {
                return;
            }
        }
    }
    
    private void finishAll(final HashMap<Long, CallStackSampler2> currentSamples) {
        for (final Long key : currentSamples.keySet()) {
            currentSamples.get(key).releaseLock();
            if (AgentFlags.flowControl != 0) {
                break;
            }
        }
    }
    
    public boolean isSupported() {
        return true;
    }
    
    public String describeState() {
        final StringBuilder sb = new StringBuilder(this.toString());
        if (this.startTime > 0L) {
            sb.append(String.format(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3.encodedStrings[10], (Clock.now() - this.startTime) / 1000L));
        }
        if (this.scheduledTask == null) {
            sb.append(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3.encodedStrings[9]);
        }
        return sb.toString();
    }
    
    public int getInterval() {
        return this.interval;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3.encodedStrings[2]);
        sb.append(super.toString());
        return sb.toString();
    }
    
    private final BoundedCollection<CallStackSampler2> pendingRequests;
    private ScheduledTask scheduledTask;
    private long startTime;
    private int interval;
    
    private static final String[] encodedStrings = {
            unscramble(scrambleChars("")),
            unscramble(scrambleChars("")),
            unscramble(scrambleChars("")),
            unscramble(scrambleChars("")),
            unscramble(scrambleChars("")),
            unscramble(scrambleChars("")),
            unscramble(scrambleChars("")),
            unscramble(scrambleChars("")),
            unscramble(scrambleChars("")),
            unscramble(scrambleChars("")),
            unscramble(scrambleChars(""))
    };
    
    static {
        threadMXBean = ManagementFactory.getThreadMXBean();
        logger = Logger.getLogger(unscramble(scrambleChars("")));
        samplingEnabled = new AtomicBoolean(true);
    }
    
    private static char[] scrambleChars(String string) {
        final char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '\u001a';
        }
        return chars;
    }
    
    // Decodes a string by XOR-ing each character with a repeating five-character key
    private static String unscramble(char[] chars) {
        for (int n2 = chars.length, i = 0; i < n2; ++i) {
            char c2;
            switch (i % 5) {
                case 0: {
                    c2 = 'e';
                    break;
                }
                case 1: {
                    c2 = '\u0011';
                    break;
                }
                case 2: {
                    c2 = 'U';
                    break;
                }
                case 3: {
                    c2 = '\u0001';
                    break;
                }
                default: {
                    c2 = '\u001a';
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ c2);
        }
        return new String(chars).intern();
    }
    
    private static final int NANOS_PER_MILLI = 1000000;
}
