/*
 * Checks the usage calculator against a sequence of samples: the first gives -1, then the busy
 * time's share of the elapsed interval is returned, capped at 99, and a clock that runs backwards
 * gives -1.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UsageCalculatorTest {

    @Test
    public void firstSampleHasNoValueThenUsageIsTheShareOfTheInterval() {
        UsageCalculator calculator = new UsageCalculator(1);
        assertEquals(-1, calculator.calculate(1000, 0));
        // From 1000 to 2000 ms, 500,000,000 ns of busy time is half of the 1000 ms interval, which
        // gives 50.
        assertEquals(50, calculator.calculate(2000, 500_000_000L));
        // capped below 100 and a clock that goes back gives no value
        assertEquals(99, calculator.calculate(3000, 5_000_000_000L));
        assertEquals(-1, calculator.calculate(2500, 0));
    }
}
