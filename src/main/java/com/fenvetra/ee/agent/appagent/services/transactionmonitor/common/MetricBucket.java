package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

import java.util.Arrays;

/**
 * A bounded buffer of metric values with their aggregators, filled by application threads and
 * drained by the reporter; values that find it full are dropped and counted.
 */
class MetricBucket {

    private long[] values;
    private MetricAggregator[] aggregators;
    private int size;
    private long offered;
    private long dropped;

    MetricBucket(int capacity) {
        values = new long[capacity];
        aggregators = new MetricAggregator[capacity];
    }

    synchronized void addAll(long[] newValues, MetricAggregator[] newAggregators, int count) {
        int taken = Math.min(count, values.length - size);
        System.arraycopy(newValues, 0, values, size, taken);
        System.arraycopy(newAggregators, 0, aggregators, size, taken);
        size += taken;
        offered += count;
        dropped += count - taken;
    }

    /** Adds the value; true when it found the bucket full and was dropped. */
    synchronized boolean add(long value, MetricAggregator aggregator) {
        offered++;
        if (size == values.length) {
            dropped++;
            return true;
        }
        values[size] = value;
        aggregators[size++] = aggregator;
        return false;
    }

    /** Moves the values into the arrays (as many as fit) and keeps the rest. */
    synchronized void drainTo(long[] toValues, MetricAggregator[] toAggregators) {
        int moved = Math.min(size, toValues.length);
        System.arraycopy(values, 0, toValues, 0, moved);
        System.arraycopy(aggregators, 0, toAggregators, 0, moved);
        System.arraycopy(values, moved, values, 0, size - moved);
        System.arraycopy(aggregators, moved, aggregators, 0, size - moved);
        Arrays.fill(aggregators, size - moved, size, null);
        size -= moved;
    }

    synchronized int size() {
        return size;
    }

    synchronized int getCapacity() {
        return values.length;
    }

    synchronized void setCapacity(int capacity) {
        if (capacity > values.length) {
            values = Arrays.copyOf(values, capacity);
            aggregators = Arrays.copyOf(aggregators, capacity);
        }
    }

    /** The share of the values offered since the last call that found the bucket full. */
    synchronized float getUtilization() {
        float share = offered == 0 ? 0f : (float) dropped / offered;
        offered = 0;
        dropped = 0;
        return share;
    }

    synchronized void clear() {
        Arrays.fill(aggregators, 0, size, null);
        size = 0;
    }
}
