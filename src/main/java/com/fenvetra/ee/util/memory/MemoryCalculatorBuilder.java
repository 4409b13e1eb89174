/*
 * Holds the five constructor arguments of a MemoryCalculator unchanged and passes them through on
 * build, so one builder can make several calculators with the same settings, each with its own
 * LimitedMemoryCalculator.
 */
package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;

/**
 * Collects what a memory calculator needs and builds it.
 */
public class MemoryCalculatorBuilder {

    private final Instrumentation instrumentation;
    private final AgentLogger logger;
    private final MemoryCalculatorFactory.CalculatorType type;
    private final MemoryStatsWriter statsWriter;
    private final MemoryReporter reporter;

    public MemoryCalculatorBuilder(Instrumentation instrumentation, AgentLogger logger, MemoryCalculatorFactory.CalculatorType type,
            MemoryStatsWriter statsWriter, MemoryReporter reporter) {
        this.instrumentation = instrumentation;
        this.logger = logger;
        this.type = type;
        this.statsWriter = statsWriter;
        this.reporter = reporter;
    }

    /**
     * Each call makes a new calculator, so limits set on one do not reach another.
     */
    public MemoryCalculator build() {
        return new MemoryCalculator(instrumentation, logger, type, statsWriter, reporter);
    }
}
