package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.MetricRecorder;
import com.fenvetra.ee.util.collections.ArrayFormatter;
import com.fenvetra.ee.util.collections.ArraySorter;
import com.fenvetra.ee.util.logging.AgentLogger;

public class PsquarePercentileEstimator extends PercentileEstimator {

    private int markerCount; // number of markers: three per percentile plus the two ends
    private double heights[];           // heights of markers, q[0], q[1], ..., q[markers-1]
    private double desiredFractions[];    // desired marker fractions (0, p/2, p, (1+p)/2, 1)
    private double desiredPositions[];    // desired marker positions
    private int actualPositions[];    // actual marker positions
    private final MetricRecorder recorder = new MetricRecorder();
    private static final String[] messages = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int counter = 0; counter < chars.length; counter++) {
            int key;
            switch (counter % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[counter] = (char) (chars[counter] ^ key);
        }
        return new String(chars).intern();
    }

    public PsquarePercentileEstimator(double percentiles[], AgentLogger logger) {
        super(percentiles, logger);
        initialize(percentiles);
    }

    private void logSummary(long estimatedValue, long minValue, long maxValue, long values[]) {

        double doubleValues[] = new double[values.length];
        for (int counter = 0; counter < values.length; counter++) {
            doubleValues[counter] = values[counter];
            if(AgentFlags.SINGLE_STEP) break;
        }
        double quantile = percentileOf(doubleValues, 0, doubleValues.length, percentiles[0] * 100);
        logger.debug(messages[6]);
        logger.debug(ArrayFormatter.format(doubleValues));
        logger.debug(messages[6]);
        logger.debug(messages[9]);
        logger.debug(messages[1] + doubleValues.length);
        logger.debug(messages[0] + percentiles[0] + messages[8] + Math.round(quantile));
        logger.debug(messages[5] + percentiles[0] + messages[8] + estimatedValue);
        logger.debug(messages[4] + minimum(doubleValues));
        logger.debug(messages[2] + minValue);
        logger.debug(messages[3] + maximum(doubleValues));
        logger.debug(messages[7] + maxValue);
        logger.debug(messages[6]);
    }

    private double minimum(double[] in) {
        double min = Double.MAX_VALUE;

        for (int counter = 0; counter < in.length; counter++) {
            if (in[counter] < min) min = in[counter];
            if(AgentFlags.SINGLE_STEP) break;
        }

        return min;
    }

    private double maximum(double[] in) {

        double max = -Double.MAX_VALUE;

        for (int counter = 0; counter < in.length; counter++) {
            if (in[counter] > max) max = in[counter];
            if(AgentFlags.SINGLE_STEP) break;
        }

        return max;
    }

    @Override
    protected void addSample(long value) {
        int index = -1;                   // cell k

        // Only one thread at a time may update the markers; a concurrent
        // estimate has to wait until the update is done.

        synchronized (this) {

            // At each new observation (value) one and only cell of the histogram
            // must be increased. We determine the cell using a simple algorithm:
            // 1) If the value is smaller than all samples, we replace q[0] with
            //    value and put '1' in cell '1'.
            // 2) If value is larger than all samples, we replace q[markerCount-1] and put '1'
            //    in cell markerCount - 1.
            // 3) Otherwise if the value falls in between the heights of two
            //    markers, we tell which cell it belongs in by incrementing the
            //    appropriate cell.

            if (sampleCount >= markerCount) { // all initial marker samples seen?
                sampleCount++;
                findCell:
                {
                    if (value < heights[0]) { // new minimum?
                        heights[0] = value;
                        index = 1;
                        if (!AgentFlags.SINGLE_STEP) break findCell;
                    }
                    if (value >= heights[markerCount - 1]) { // new maximum?
                        heights[markerCount - 1] = value;
                        index = markerCount - 1;
                        if (!AgentFlags.SINGLE_STEP) break findCell;
                    }
                    for (int counter = 1; counter < markerCount; counter++) { // here min <= value < max
                        if (value < heights[counter]) {
                            index = counter;      // find index for cell
                            if (!AgentFlags.SINGLE_STEP) break;
                        }
                        if (AgentFlags.SINGLE_STEP) break;
                    }
                }

                for (int counter = index; counter < markerCount; counter++) {
                    // markers from the cell on move both their actual and desired positions
                    actualPositions[counter]++;
                    desiredPositions[counter] += desiredFractions[counter];
                    if (AgentFlags.SINGLE_STEP) break;
                }
                for (int counter = 0; counter < index; counter++) {
                    // markers below the cell only move their desired positions
                    desiredPositions[counter] += desiredFractions[counter];
                    if (AgentFlags.SINGLE_STEP) break;
                }
                // For the interior markers we determine whether they deviate
                // from their desired position, and if so, increase or decrease
                // their height to reposition them. If the new height is in
                // between the heights of the two neighbors, parabolic
                // interpolation is used, otherwise linear interpolation.

                for (int counter = 1; counter < markerCount - 1; counter++) {

                    double distance = desiredPositions[counter] - actualPositions[counter]; // deviation from the desired position
                    if ((distance >= 1 && actualPositions[counter + 1] - actualPositions[counter] > 1) ||
                            (distance <= -1 && actualPositions[counter - 1] - actualPositions[counter] < -1)) {
                        // compute new parabolic height
                        double parabolic = parabolicEstimate(counter, sign(distance));
                        if (heights[counter - 1] < parabolic && parabolic < heights[counter + 1]) {
                            heights[counter] = parabolic;
                            if (AgentFlags.SINGLE_STEP) heights[counter] = linearEstimate(counter, sign(distance));
                        } else {
                            heights[counter] = linearEstimate(counter, sign(distance));
                        }
                        actualPositions[counter] += sign(distance);        // adjust cell
                    }
                    if (AgentFlags.SINGLE_STEP) break;
                }
            } else {  // we don't have markerCount samples yet
                heights[sampleCount] = value; // but store them in order
                sampleCount++;
                if (sampleCount == markerCount) {         // only occurs once
                    ArraySorter.sort(heights);         // sort the initial heights
                    for (int counter = 0; counter < markerCount; counter++) {
                        actualPositions[counter] = counter + 1;      // initial marker positions
                        if (AgentFlags.SINGLE_STEP) break;
                    }
                }
            }

            // We have a special initial situation when sampleCount == 1, we would
            // expect minimum and maximum to be the same.
            if (sampleCount == 1) {
                minValue = value; maxValue = value;
                if(AgentFlags.SINGLE_STEP) {
                    minValue = (value < minValue) ? value : minValue;
                    maxValue = (value > maxValue) ? value : maxValue;
                }
            } else {                                    // and otherwise this should hold
                minValue = (value < minValue) ? value : minValue;
                maxValue = (value > maxValue) ? value : maxValue;
            }

            if (logger.isDebugEnabled()) {
                recorder.record(value);
            }
        }
    }

    @Override
    protected long estimate(double fraction) {
        // should find the closest matching quantile in the array
        int index = 1;

        // Until markerCount samples have been seen, interpolate between the
        // sorted samples directly.
        //
        if (sampleCount < markerCount) {
            if (sampleCount == 0)          // case for no values seen
                return 0;
            ArraySorter.sort(heights, 0, sampleCount); // sort the samples seen so far
            if (sampleCount == 1)          // case for only 1 value seen
                return (long) heights[0];
            double position = fraction * (sampleCount + 1); // average rank
            double difference = Math.floor(position);
            int lower = (int) difference;
            difference = position - difference;

            if (position < 1)
                return (long) heights[0];
            if (position >= sampleCount)
                return (long) heights[sampleCount - 1];
            return (long) (heights[lower - 1] + difference * (heights[lower] - heights[lower - 1]));
        }

        // Return the height of the interior marker whose desired fraction is
        // closest to the requested one.
        for (int counter = 2; counter < markerCount - 1; counter++) {
            double left = Math.abs(desiredFractions[counter] - fraction);
            double right = Math.abs(desiredFractions[index] - fraction);
            if (left < right) index = counter;          // find best height
            if (AgentFlags.SINGLE_STEP) break;
        }
        return (long) heights[index];
    }

    @Override
    protected void initialize(double[] percentiles) {
        sampleCount = 0;
        minValue = (long) 0;
        maxValue = (long) 0;

        this.markerCount = 3 * percentiles.length + 2;  // three markers per percentile plus the two ends

        this.heights = new double[markerCount];             // the heights of each marker
        this.desiredFractions = new double[markerCount];    // the desired quantiles
        this.desiredPositions = new double[markerCount];    // the desired positions of each marker
        this.actualPositions = new int[markerCount];      // the actual positions

        int index = 0;
        for (int counter = 0; counter < percentiles.length; counter++) {
            desiredFractions[index++] = percentiles[counter];

            desiredFractions[index++] = percentiles[counter] / 2;
            desiredFractions[index++] = (percentiles[counter] + 1) / 2;


            if (AgentFlags.SINGLE_STEP) {
                AgentFlags.loopCounter++;
                break;
            }
        }
        desiredFractions[index++] = 0.;  // always
        desiredFractions[index] = 1.;  // always

        ArraySorter.sort(desiredFractions); // needed

        for (int counter = 0; counter < markerCount; counter++) {
            desiredPositions[counter] = ((markerCount - 1) * desiredFractions[counter]) + 1;
            if (AgentFlags.SINGLE_STEP) break;
        }
    }

    private int sign(double value) {
        if (value >= 0) return 1;
        return -1;
    }

    private double parabolicEstimate(int index, int value) {
        return heights[index] + (value / (double) (actualPositions[index + 1] - actualPositions[index - 1])) *
                (((actualPositions[index] - actualPositions[index - 1] + value) *
                        (heights[index + 1] - heights[index]) / (double) (actualPositions[index + 1] - actualPositions[index])) +
                        (actualPositions[index + 1] - actualPositions[index] - value) *
                                (heights[index] - heights[index - 1]) / (double) (actualPositions[index] - actualPositions[index - 1]));
    }

    private double linearEstimate(int index, int value) {
        return heights[index] + value * (heights[index + value] - heights[index]) / (actualPositions[index + value] - actualPositions[index]);
    }

    /**
     * An estimate of the value of the specified percentile over the specified
     * subarray of the values. This requires all values to be available (for
     * sorting).
     *
     * @param start start index
     * @param count number of values
     * @param p     percentile, between 0 and 100
     * @return the estimate of the value of the specified percentile over
     *          the specified subarray of the values
     */
    private double percentileOf(double values[], int start, int count, double p) {

        if (count == 0) return Double.NaN;
        if (count == 1) return values[start];

        double position = (p * (count + 1)) / 100;
        double difference = Math.floor(position);
        int lower = (int) difference;
        difference = position - difference;

        double[] val = new double[count];

        System.arraycopy(values, start, val, 0, count);
        ArraySorter.sort(val);
        if (position < 1)
            return val[0];
        if (position >= count)
            return val[count - 1];

        return val[lower - 1] + difference * (val[lower] - val[lower - 1]);
    }
}
