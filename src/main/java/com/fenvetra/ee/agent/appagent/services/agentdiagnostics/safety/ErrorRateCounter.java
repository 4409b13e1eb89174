package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Error rate counter that records failures and calculates failure rate for a
 * given bucket number(index) and provides flagging of a bucket.
 * This class must be threadsafe.
 */
class ErrorRateCounter extends AbstractCounterBase {

    /**
     * Capacity
     */
    public short capacity() {
        return 5000;
    }

    private static final Logger logger = Logger.getLogger(xorToString(xorChars("")));

    public static final short smoothing = 50;
    public final AtomicBoolean[] flagged = new AtomicBoolean[5001];
    public final AtomicInteger[] totals = new AtomicInteger[5001];
    public final AtomicInteger[] failures = new AtomicInteger[5001];

    // returns -1 in case of invalid bucket number(index) passed as parameter
    public static final int NO_DATA = -1;
    public static final double UNKNOWN_RATE = NO_DATA / 10.0;
    private static final double THRESHOLD = 0.5;
    private static final String prefix = xorToString(xorChars(""));;

    /**
     * Returns true if the error rate estimate is at least 50% for the error
     * counter whose index is passed to this method
     *
     * @param index bucket number of the error counter
     * @return true if the error rate estimate is at least 50%, false
     * otherwise
     */
    @Override
    public boolean isOverThreshold(int index) {
        final double d = failureRate(index);

        if (logger.getLevel() == Level.TRACE) {
            logger.trace(prefix + index + "" + d + "");
        }

        return d >= THRESHOLD;
    }

    /**
     * Returns the failure rate for the error counter whose index is passed as a
     * parameter
     *
     * @param index bucket number
     * @return the failure rate
     */
    private double failureRate(int index) {
        if (!isInRange(index)) {
            return UNKNOWN_RATE;
        }

        int t = totalOf(index).get();
        int fail = failureOf(index).get();

        return (double) fail / (t + smoothing);
    }

    /**
     * Returns the total number of times that the instrumentation point specified
     * by the index got executed
     *
     * @param index bucket number
     * @return the number of times executed
     */
    public int getTotals(int index) {
        if (!isInRange(index)) return NO_DATA;
        return totalOf(index).get();
    }

    /**
     * Return the number of failures recorded for the given error counter
     *
     * @param index bucket number
     * @return the number of failures
     */
    public int getFailures(int index) {
        if (!isInRange(index)) return NO_DATA;
        return failureOf(index).get();
    }

    /**
     * Returns true if the error counter is flagged by the <code>flag</code>
     * method, false otherwise
     *
     * @param index bucket number
     * @return true if flagged, false otherwise
     */
    public boolean isFlagged(int index) {
        if (!isInRange(index)) return false;
        return flagOf(index).get();
    }

    /**
     * Flags the instrumentation point specified by the bucket number
     *
     * @param index bucket number
     */
    public void flag(int index) {
        if (!isInRange(index)) return;
        flagOf(index).set(true);
    }

    /**
     * Records total number of executions for the instrumentation point specified by
     * its index(bucket number)
     *
     * @param index bucket number
     */
    public void recordTotal(int index) {
        if (!isInRange(index)) return;
        totalOf(index).incrementAndGet();
    }

    /**
     * Records the number of times that the instrumentation point failed
     *
     * @param index bucket number
     */
    public void recordFailure(int index) {
        if (!isInRange(index)) return;
        failureOf(index).incrementAndGet();
    }

    private AtomicBoolean flagOf(int index) {
        if (null == flagged[index]) {
            synchronized (flagged) {
                if (null == flagged[index]) {
                    flagged[index] = new AtomicBoolean();
                }
            }
        }

        return flagged[index];
    }

    private AtomicInteger totalOf(int index) {
        if (null == totals[index]) {
            synchronized (totals) {
                if (null == totals[index]) {
                    totals[index] = new AtomicInteger(0);
                }
            }
        }

        return totals[index];
    }

    private AtomicInteger failureOf(int index) {
        if (null == failures[index]) {
            synchronized (failures) {
                if (null == failures[index]) {
                    failures[index] = new AtomicInteger(0);
                }
            }
        }

        return failures[index];
    }

    public void startup() {
    }

    public void shutdown() {
        clearCounters();
    }

    /**
     * Clears all of the objects stored in the collections
     */
    private void clearCounters() {
        int flag = AgentFlags.FLAG;

        for (int i = 0; i < 5000; i++) {
            flagged[i] = null;
            totals[i] = null;
            failures[i] = null;

            if(flag != 0) break;
        }
    }

private static char[] xorChars(String str) {char[] chars = str.toCharArray();if (chars.length == 1) chars[0] ^= 24;return chars;}private static String xorToString(char[] chars){int len = chars.length;for (int i = 0; i < len; i++) {chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 57 : (i % 5 == 1) ? 96 : (i % 5 == 2) ? 21 : (i % 5 == 3) ? 79 : 24));}return new String(chars).intern();}}
