/*
 * JUnit makes a new test instance for each test method, so each test gets its own ADVANCED
 * calculator from the builder. The third test reaches the LimitedMemoryCalculator behind it
 * through getCalculator and measures with it directly.
 */
package com.fenvetra.ee.util.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A measurement counts each reachable object once, and stops at the object count and depth limits.
 */
public class MemoryCalculatorTest {

    private final MemoryCalculator calculator = new MemoryCalculatorBuilder(null, new Log4jAdapter(Logger.getLogger(
            MemoryCalculatorTest.class)), MemoryCalculatorFactory.CalculatorType.ADVANCED, null, null).build();

    @Test
    public void sharedObjectsAreCountedOnce() {
        Object shared = new long[100];
        List<Object> once = new ArrayList<Object>();
        once.add(shared);
        List<Object> twice = new ArrayList<Object>();
        twice.add(shared);
        twice.add(shared);
        long a = calculator.calculate(once, "once", 1);
        long b = calculator.calculate(twice, "twice", 2);
        // 100 longs take 800 bytes, so a result above 800 shows the array was counted. An equal
        // result for twice shows the second reference added nothing.
        assertTrue(a > 800);
        assertEquals(a, b);
    }

    @Test
    public void measurementStopsAtTheCountLimit() {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < 50; i++) {
            list.add(new byte[1000]);
        }
        long all = calculator.calculate(list, "all", 1);
        // setMaxCount changes this test's calculator, so it must come after the unlimited
        // measurement.
        calculator.setMaxCount(5);
        long limited = calculator.calculate(list, "limited", 1);
        assertTrue(all > 50000);
        // Fifty 1000-byte arrays exceed 50000 in all, while at most five counted objects stay
        // under 5000.
        assertTrue(limited < 5000);
    }

    @Test
    public void onlyAnUnmeasuredObjectAtTheDepthLimitTruncates() {
        LimitedMemoryCalculator limited = calculator.getCalculator();
        limited.setMaxDepth(1);
        Object[] root = new Object[2];
        // root[0] is at depth 1 and holds only null and root, which is already measured, so
        // nothing is left unmeasured and there is no truncation.
        root[0] = new Object[] {null, root};
        assertFalse(limited.measure(root).isTruncated());
        // root[1] now holds an array at depth 1 whose element, a new Object, lies past the limit
        // and is never measured, which truncates.
        root[1] = new Object[] {new Object()};
        assertTrue(limited.measure(root).isTruncated());
    }
}
