/*
 * Builds one LimitedMemoryCalculator at construction and forwards the count and depth limits to
 * it; each calculate call measures the object, times it between two Clock.now readings, logs it at
 * debug level, then passes the same figures to the stats writer and a summary to the reporter.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Measures monitored objects with a calculator of the chosen type, writes each measurement to
 * the statistics file and hands its summary to the reporter (either may be null).
 */
public class MemoryCalculator {

    /**
     * Caps the classes listed in a summary's details: describeClasses sorts them by bytes, largest
     * first, and keeps at most this many.
     */
    private static final int SUMMARY_CLASSES = 10;

    private final LimitedMemoryCalculator calculator;
    private final AgentLogger logger;
    private final MemoryStatsWriter statsWriter;
    private final MemoryReporter reporter;

    public MemoryCalculator(Instrumentation instrumentation, AgentLogger logger, MemoryCalculatorFactory.CalculatorType type,
            MemoryStatsWriter statsWriter, MemoryReporter reporter) {
        // The instrumentation, which may be null, decides whether the calculator measures sizes or
        // estimates them from class layout.
        this.calculator = MemoryCalculatorFactory.create(type, instrumentation, logger);
        this.logger = logger;
        this.statsWriter = statsWriter;
        this.reporter = reporter;
    }

    public LimitedMemoryCalculator getCalculator() {
        return calculator;
    }

    public void setMaxCount(int maxCount) {
        calculator.setMaxCount(maxCount);
    }

    public void setMaxDepth(int maxDepth) {
        calculator.setMaxDepth(maxDepth);
    }

    /** The bytes that the object holds. */
    public long calculate(Object object, String name, long id) {
        long start = Clock.now();
        LimitedMemoryCalculator.Measurement m = calculator.measure(object);
        long millis = Clock.now() - start;
        // The logger is used without a null check, unlike the writer and reporter below.
        if (logger.isDebugEnabled()) {
            logger.debug("Memory of " + name + " (" + id + "): " + m.getBytes() + " bytes in " + m.getCount()
                    + " objects, " + millis + " ms" + (m.isTruncated() ? ", stopped at a limit" : ""));
        }
        if (statsWriter != null) {
            statsWriter.write(name, id, m.getBytes(), m.getCount(), millis, m.isTruncated());
        }
        if (reporter != null) {
            // Insertion order keeps bytes, objects and truncated in that order in the summary.
            Map<String, String> attributes = new LinkedHashMap<String, String>();
            attributes.put("bytes", String.valueOf(m.getBytes()));
            attributes.put("objects", String.valueOf(m.getCount()));
            attributes.put("truncated", String.valueOf(m.isTruncated()));
            reporter.reportSummary(new MemorySummary(id, name, attributes, m.describeClasses(SUMMARY_CLASSES)));
        }
        // When a limit truncated the measurement, this is only the bytes counted before it
        // stopped.
        return m.getBytes();
    }
}
