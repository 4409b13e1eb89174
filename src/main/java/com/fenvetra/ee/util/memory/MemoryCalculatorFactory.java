package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;

/**
 * Creates the calculators that measure the memory that an object holds.
 */
public final class MemoryCalculatorFactory {

    /** How a calculator measures: ADVANCED follows the object's references, within limits. */
    public enum CalculatorType {
        ADVANCED
    }

    private MemoryCalculatorFactory() {
    }

    public static LimitedMemoryCalculator create(CalculatorType type, Instrumentation instrumentation, AgentLogger logger) {
        return new LimitedMemoryCalculator(instrumentation, logger);
    }
}
