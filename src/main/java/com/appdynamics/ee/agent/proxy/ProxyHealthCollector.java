/*
 * Gathers per-thread timing samples for named proxy metrics and turns them into periodic text
 * reports. Instrumented code calls markStart and recordElapsed, or recordDuration, on its own
 * thread; each adds nanoseconds and a count into that thread's ThreadMetrics slot for the metric's
 * ordinal. When a system property enables health collection, class loading schedules
 * HealthReportTask. That task calls collectSnapshot to sum every thread's slots, then diffSnapshot
 * to subtract the stored previous snapshot, and formats both through buildReport. The collecting
 * flag pauses recording while snapshots are read or the state is reset.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ProxyHealthCollector {

    /**
     * Shared with HealthReportTask, which writes its reports through this logger.
     */
    static final Logger LOGGER = Logger.getLogger(decodeString(""));

    /**
     * Read once at class load from whether a system property is set; when false, every record
     * method returns at once and no report is scheduled.
     */
    public static final boolean healthEnabled = System.getProperty(decodeString("")) != null;

    /**
     * 600 seconds, used when the interval property is absent or not a parseable integer.
     */
    private static final int defaultIntervalSeconds = 10 * 60;

    /**
     * collectSnapshot sums over every entry, and reset empties the vector.
     */
    private static final Vector<ThreadMetrics> threadMetrics = new Vector<ThreadMetrics>();

    /**
     * Volatile so that a pause set by the snapshot or reset thread is seen by recording threads;
     * writes go through the synchronized setCollecting.
     */
    private static volatile boolean collecting = true;

    /**
     * Baseline for diffSnapshot; while null, the next diff with samples returns its input
     * unchanged.
     */
    private static Map<Integer, MetricSample> previousSnapshot = null;

    /**
     * Each thread gets its own ThreadMetrics, so the record methods update counters without
     * locking.
     */
    static ThreadLocal<ThreadMetrics> threadData = new ThreadMetricsLocal();

    static {
        // The same interval serves as both the first delay and the period, so the first report
        // appears one interval after class load.
        if (healthEnabled) {
            String intervalString = System.getProperty(decodeString(""));
            int interval = defaultIntervalSeconds;
            try {
                if (intervalString != null) {
                    // A value like "abc" makes parseInt throw; the catch logs an error and the
                    // interval stays at the 600-second default.
                    interval = Integer.parseInt(intervalString);
                } else {
                    LOGGER.error(decodeString(""));
                }
            } catch (Exception ex) {
                LOGGER.error(decodeString(""));
            }
            HealthReportTask reportTask = new HealthReportTask();
            AgentConfiguration.getScheduler().scheduleRepeating(reportTask, interval, interval, AgentTimeUnit.SECONDS);
        }
    }

    /**
     * Text fragments: formatReport uses indices 3, 2 and 1 around each line's fields, and
     * diffSnapshot prints index 0.
     */
    private static final String[] decodedStrings = {
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString("")
    };

    public static synchronized void setCollecting(boolean collect) {
        ProxyHealthCollector.collecting = collect;
    }

    /**
     * Stores the start time on the calling thread only, so recordElapsed must follow on that same
     * thread to measure from it.
     */
    public static void markStart() {
        if (!healthEnabled) {
            return;
        }
        if (!collecting) {
            return;
        }

        try {
            ThreadMetrics txMetric = threadData.get();
            txMetric.startTime.value = System.nanoTime();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }

    /**
     * Adds the nanoseconds since this thread's last markStart to the metric's slot, indexed by
     * enum ordinal, and counts one sample; errors are printed to stdout and not rethrown.
     */
    public static void recordElapsed(ProxyHealthDataHolder.METRIC metricName) {
        if (!healthEnabled) {
            return;
        }
        if (!collecting) {
            return;
        }

        try {
            ThreadMetrics threadMetric = threadData.get();

            // record the accumulated time
            threadMetric.elapsedTimes[metricName.ordinal()].add(System.nanoTime() - threadMetric.startTime.value);

            // record the sample count
            threadMetric.sampleCounts[metricName.ordinal()].increment();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Like recordElapsed, but measures from a caller-supplied System.nanoTime value; a start taken
     * 5000 ns earlier adds 5000 to the total and 1 to the count.
     */
    public static void recordDuration(ProxyHealthDataHolder.METRIC metricName, long startTime) {
        if (!healthEnabled) {
            return;
        }
        if (!collecting) {
            return;
        }
        try {
            ThreadMetrics threadMetric;

            threadMetric = threadData.get();
            // record the accumulated time
            threadMetric.elapsedTimes[metricName.ordinal()].add(System.nanoTime() - startTime);

            // record the sample count
            threadMetric.sampleCounts[metricName.ordinal()].increment();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Clearing the baseline makes the next diffSnapshot return its input as the full report.
     */
    public static void reset() {
        setCollecting(false);
        previousSnapshot = null;
        threadMetrics.clear();
        setCollecting(true);
    }

    /**
     * Pauses recording, then sleeps 50 ms so record calls that already passed the collecting check
     * can finish before counters are read. It sums each metric index across threads and skips
     * slots with zero samples. For example, thread A with 3 samples and 300 ns plus thread B with
     * 1 sample and 100 ns gives 4 samples and 400 ns. Recording resumes in finally; on an error
     * the method returns null.
     */
    public static Map<Integer, MetricSample> collectSnapshot() {
        int flowState = AgentFlags.flowState;
        setCollecting(false);
        try {
            try{
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace(System.out);
            }
            Map<Integer, MetricSample> map = new HashMap<Integer, MetricSample>();
            for (ThreadMetrics threadMetric : threadMetrics) {
                for (int i = 0; i < ProxyHealthDataHolder.METRIC.values().length; ++i) {

                    if (threadMetric.sampleCounts[i].value != 0) {
                        MetricSample sample = map.get(i);
                        if (sample == null) {
                            sample = new MetricSample();
                            sample.metricIndex = i;
                            map.put(i, sample);
                        }
                        sample.totalTime += threadMetric.elapsedTimes[i].value;
                        sample.sampleCount += threadMetric.sampleCounts[i].value;
                    }
                    if (flowState != 0) {
                        break;
                    }
                }
                if (flowState != 0) {
                    return map;
                }
            }
            return map;
        } catch(Exception e) {
            e.printStackTrace(System.out);
            return null;
        } finally {
            setCollecting(true);
        }
    }

    /**
     * Emits one line per metric with the average time, computed as total nanoseconds / count /
     * 1000; 400000 ns over 4 samples gives 100.0. A zero count reports 0, and a null map yields an
     * empty builder.
     */
    private static StringBuilder formatReport(Map<Integer, MetricSample> map) {
        int flowState = AgentFlags.flowState;
        StringBuilder b = new StringBuilder();

        if (map == null) {
            return b;
        }

        ProxyHealthDataHolder.METRIC[] metrics = ProxyHealthDataHolder.METRIC.values();


        for (Object o : map.values()) {
            MetricSample sample = (MetricSample) o;
            double averageTime = 0;
            if (sample.sampleCount > 0) {
                averageTime = (sample.totalTime * 1.0) / sample.sampleCount / 1000.0;
            }

            b.append(
            decodedStrings[3] + metrics[sample.metricIndex].name() + decodedStrings[2] + averageTime
                    + decodedStrings[1] + sample.sampleCount + "\n");
            if (flowState != 0) {
                break;
            }
        }
        return b;
    }

    /**
     * After the first call, subtracts the previous snapshot key by key: previous 4 samples and 400
     * ns with current 10 samples and 1000 ns gives 6 and 600. Keys missing from the previous
     * snapshot are copied unchanged, and keys missing from the current one are dropped. The
     * subtraction works because collectSnapshot builds new sample objects each time. The current
     * map becomes the next baseline.
     */
    public static Map<Integer, MetricSample> diffSnapshot(Map<Integer, MetricSample> map) {
        int flowState = AgentFlags.flowState;
        setCollecting(false);

        try {
            Map<Integer, MetricSample> diffMap = new HashMap<Integer, MetricSample>();

            for (Integer key : map.keySet()) {
                MetricSample current = map.get(key);
                // The first call that has any key stores the map as the baseline and returns it
                // whole; an empty map skips this and only becomes the baseline.
                if (previousSnapshot == null) {
                    previousSnapshot = map;
                    return map;
                }
                MetricSample previous = previousSnapshot.get(key);

                if (previous == null) {
                    System.out.println(decodedStrings[0]);
                    diffMap.put(key, current);
                    if (flowState == 0) {
                        continue;
                    }
                }
                MetricSample diff = new MetricSample();
                diff.sampleCount = current.sampleCount - previous.sampleCount;
                diff.totalTime = current.totalTime - previous.totalTime;
                diff.metricIndex = current.metricIndex;
                diffMap.put(key, diff);
                if (flowState != 0) {
                    break;
                }
            }
            previousSnapshot = map;

            return diffMap;
        } catch(Exception e) {
            e.printStackTrace(System.out);
            return null;
        } finally {
            setCollecting(true);
        }
    }

    /**
     * Returns the live vector that collectSnapshot and reset use.
     */
    static Vector getThreadMetrics() {
        return threadMetrics;
    }

    /**
     * Package-level entry point used by HealthReportTask to format a snapshot or a delta.
     */
    static StringBuilder buildReport(Map map) {
        return formatReport(map);
    }

    // Removes the XOR mask from an encoded string constant.
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        // Single-character strings get an extra mask on their one character before the cyclic mask
        // is applied.
        if (chars.length == 1) {
            chars[0] ^= 6;
        }
        return new String(xor(chars)).intern();
    }

    private static char[] xor(char[] a) {
        // Mutates the array in place, picking one of five masks by index modulo 5.
        for (int i = 0, aLength = a.length; i < aLength; i++) {
            switch (i % 5) {
                case 0:
                    a[i] ^= '~';
                    break;
                case 1:
                    a[i] ^= 'g';
                    break;
                case 2:
                    a[i] ^= 'e';
                    break;
                case 3:
                    a[i] ^= 'a';
                    break;
                default:
                    a[i] ^= 6;
                    break;
            }

        }

        return a;
    }

}
