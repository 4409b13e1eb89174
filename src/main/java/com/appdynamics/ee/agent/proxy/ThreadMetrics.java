package com.appdynamics.ee.agent.proxy;

/**
 * One thread's health counters: when its current call started, and for each metric the time
 * spent and the number of calls.
 */
class ThreadMetrics
{
    final Value startTime = new Value();
    final Value[] elapsedTimes = values();
    final Value[] sampleCounts = values();

    private static Value[] values()
    {
        Value[] values = new Value[ProxyHealthDataHolder.METRIC.values().length];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = new Value();
        }
        return values;
    }

    /** A counter that only its own thread writes. */
    static final class Value
    {
        volatile long value;

        void add(long amount)
        {
            value += amount;
        }

        void increment()
        {
            value++;
        }
    }
}
