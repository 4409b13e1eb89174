/*
 * Adds each report's counts into running totals and logs one warning, the first time a report has
 * either limit flag set. After that, later flagged reports only add to the totals until reset
 * zeroes them and allows the warning again. Every method synchronizes on the reporter, so reports
 * from several threads add up consistently and toString shows totals from a single moment.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Keeps what a full tracker's cycles tracked, and tells once, until reset, that a cycle refused
 * transactions or passed its depth and size limits.
 */
public class CallStackReporter {

    private static final Logger logger = Logger.getLogger(CallStackReporter.class.getName());

    private final FullCallStackTracker tracker;
    private final CommonServices commonServices;
    /**
     * The totals are longs although each report passes ints, so sums over many cycles can grow
     * past the int range.
     */
    private long stacks;
    private long threads;
    private long samples;
    private long reports;
    private long size;
    private boolean warned;

    public CallStackReporter(FullCallStackTracker tracker, CommonServices commonServices) {
        this.tracker = tracker;
        this.commonServices = commonServices;
    }

    /**
     * Example: reports with stacks 3 and then 4 leave stacks=7. If the first report has overflow
     * set, it logs the warning and the second report logs nothing, even with limitExceeded set.
     */
    public synchronized void report(int stacks, int threads, int samples, int reports, int size, boolean overflow,
                                    boolean limitExceeded) {
        this.stacks += stacks;
        this.threads += threads;
        this.samples += samples;
        this.reports += reports;
        this.size += size;
        if ((overflow || limitExceeded) && !warned) {
            warned = true;
            // When both flags are set, the message says transactions were refused, because
            // overflow is checked first.
            logger.warn("Call-stack tracking limits reached (" + (overflow ? "transactions refused" : "depth or size")
                    + "): " + tracker);
        }
    }

    public synchronized void reset() {
        stacks = 0;
        threads = 0;
        samples = 0;
        reports = 0;
        size = 0;
        warned = false;
    }

    @Override
    public synchronized String toString() {
        return "stacks=" + stacks + ", threads=" + threads + ", samples=" + samples + ", reports=" + reports
                + ", size=" + size;
    }
}
