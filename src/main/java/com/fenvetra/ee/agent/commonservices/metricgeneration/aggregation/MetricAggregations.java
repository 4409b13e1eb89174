/*
 * Builds the agent's interval aggregators: each factory call returns a new IntervalAggregator, and
 * its type picks which value getRawValue reports as current. Values enter through addSample,
 * recordValue or merge and accumulate until reset, which MetricRegistry.collect calls right after
 * reading getRawValue. Every read or write of the running fields happens under the aggregator's
 * own monitor, so recording threads and the collecting thread see sum, count and bounds change
 * together.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * Creates the aggregator of each aggregation type.
 */
public final class MetricAggregations {

    private MetricAggregations() {
    }

    public static MetricAggregator createDefaultAggregator() {
        // A metric registered without an explicit aggregation gets a summing aggregator.
        return createAggregator(MetricAggregatorType.SUM);
    }

    public static MetricAggregator createAggregator(MetricAggregatorType type) {
        return new IntervalAggregator(type);
    }

    /**
     * Sums, counts and bounds the values of one interval; an observation keeps the last value. The sum of the
     * squares gives the interval's standard deviation (a summary adds its values as if all were its average).
     */
    static final class IntervalAggregator implements MetricAggregator, MetricStatistics {
        private final MetricAggregatorType type;
        private long sum;
        private long count;
        private long min;
        private long max;
        private long last;
        private double sumOfSquares;

        IntervalAggregator(MetricAggregatorType type) {
            this.type = type;
            reset();
        }

        public synchronized RawMetricValue getRawValue() {
            long current;
            switch (type) {
                case SUM:
                    current = sum;
                    break;
                case AVERAGE:
                case ADVANCED_AVERAGE:
                    // Integer division truncates: sum 7 over count 2 reports 3, and an empty
                    // interval reports 0 instead of dividing by zero.
                    current = count == 0 ? 0 : sum / count;
                    break;
                default:
                    // Reached by OBSERVATION and OBSERVATION_FOREVERINCREASING, which report the
                    // last sample or the maximum of the last summary.
                    current = last;
                    break;
            }
            // With nothing added, min and max still hold their sentinels, so they are reported as
            // 0 instead of Long.MAX_VALUE and Long.MIN_VALUE.
            return new RawMetricValue(sum, count, count == 0 ? 0 : min, count == 0 ? 0 : max, current);
        }

        public synchronized boolean isValid() {
            return count > 0;
        }

        public synchronized void reset() {
            sum = 0;
            count = 0;
            // These sentinels make the first Math.min and Math.max take the first value as it is.
            min = Long.MAX_VALUE;
            max = Long.MIN_VALUE;
            last = 0;
            sumOfSquares = 0;
        }

        public void addSample(long sampleValue) {
            addSample(sampleValue, false);
        }

        public synchronized void addSample(long sampleValue, boolean resetOnOverflow) {
            long newSum = sum + sampleValue;
            // Signed overflow occurred exactly when the old sum and the sample share a sign that
            // newSum lacks; both XORs then have the sign bit set, and so does their AND. Example:
            // sum Long.MAX_VALUE plus 1 wraps to Long.MIN_VALUE, so the interval restarts from
            // this sample alone.
            if (resetOnOverflow && ((sum ^ newSum) & (sampleValue ^ newSum)) < 0) {
                reset();
                newSum = sampleValue;
            }
            sum = newSum;
            // Widened to double before multiplying, so squaring a large sample cannot overflow a
            // long.
            sumOfSquares += (double) sampleValue * sampleValue;
            count++;
            min = Math.min(min, sampleValue);
            max = Math.max(max, sampleValue);
            last = sampleValue;
        }

        public synchronized void addSummary(long sum, long count, long min, long max) {
            // Without this check, a zero count would divide by zero in the squares term below.
            if (count <= 0) {
                return;
            }
            this.sum += sum;
            // count copies of sum/count squared equal sum*sum/count: sum 10 over count 2 adds 2 *
            // 25 = 50.
            this.sumOfSquares += (double) sum * sum / count;
            this.count += count;
            this.min = Math.min(this.min, min);
            this.max = Math.max(this.max, max);
            // An observation aggregator reports a summary's maximum as its last value.
            this.last = max;
        }

        public void recordValue(long sampleValue) {
            addSample(sampleValue);
        }

        public synchronized long getSum() {
            return sum;
        }

        public synchronized long getCount() {
            return count;
        }

        public synchronized float getAverage() {
            return count == 0 ? 0f : (float) sum / count;
        }

        public synchronized float getStandardDeviation() {
            if (count == 0) {
                return 0f;
            }
            double average = (double) sum / count;
            // Mean of the squares minus the square of the mean: values 2 and 4 give 20/2 - 9 = 1,
            // so the deviation is 1. Rounding can leave a tiny negative difference, which is
            // clamped to 0 because Math.sqrt would return NaN for it.
            return (float) Math.sqrt(Math.max(0d, sumOfSquares / count - average * average));
        }

        public void clear() {
            reset();
        }

        public MetricAggregatorType getAggregatorType() {
            return type;
        }

        public void merge(AggregationSnapshot snapshot) {
            addSummary(snapshot.getSum(), snapshot.getCount(), snapshot.getMin(), snapshot.getMax());
        }
    }
}
