/*
 * Builds and writes one line of JVM monitor output per run, reading and changing the monitor's
 * state through JvmMonitor's static accessors. A run that finds the monitor disabled does nothing
 * unless file output is switched on; then it opens the stream if there is none and enables the
 * monitor, so later runs go straight to writing. Each line holds a run counter, the wall-clock
 * time, the threshold value, the young and old GC counts, each watched thread's CPU time and the
 * counter entries, separated by spaces.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

import java.io.PrintStream;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Map;

/**
 * Writes, each interval, the JVM monitor's line to its output file: the CPU time, the young
 * and old collection counts, the CPU time of each watched thread and the counters.
 */
class JvmMonitorTask implements CleanupHook {

    private final JvmMonitor monitor;

    JvmMonitorTask(JvmMonitor monitor) {
        this.monitor = monitor;
    }

    public void run() {
        try {
            if (!JvmMonitor.isEnabled(monitor)) {
                if (!JmxConfig.fileOutputEnabled) {
                    return;
                }
                if (JvmMonitor.getOutputStream(monitor) == null) {
                    JvmMonitor.createOutputStream(monitor);
                }
                JvmMonitor.setEnabled(monitor, true);
            }
            PrintStream out = JvmMonitor.getOutputStream(monitor);
            // The value returned by setCounter is the first field of the line, so with the counter
            // at 4 this line starts with 5.
            int count = JvmMonitor.setCounter(monitor, JvmMonitor.getCounter(monitor) + 1);
            StringBuilder line = new StringBuilder();
            line.append(count).append(' ').append(System.currentTimeMillis())
                .append(' ').append(JvmMonitor.getThreshold(monitor).get())
                .append(' ').append(monitor.getYoungGcCount())
                .append(' ').append(monitor.getOldGcCount());
            ThreadMXBean threadBean = JvmMonitor.getThreadBean();
            List<Thread> threads = JvmMonitor.getThreads();
            // The shared list and map are iterated under their own locks; code that changes them
            // under the same lock cannot alter them halfway through a line.
            synchronized (threads) {
                for (Thread thread : threads) {
                    line.append(' ').append(thread.getName()).append('=')
                        .append(threadBean.getThreadCpuTime(thread.getId()));
                }
            }
            Map<String, ?> counters = JvmMonitor.getCounters();
            synchronized (counters) {
                for (Map.Entry<String, ?> e : counters.entrySet()) {
                    line.append(' ').append(e.getKey()).append('=').append(e.getValue());
                }
            }
            out.println(line);
            out.flush();
        } catch (Exception e) {
            JvmMonitor.getLogger().error(e.getMessage(), e);
        }
    }
}
