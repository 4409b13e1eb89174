package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * <p>
 * Each instance limits the requests of one {@link RequestCounter.Type}: the number of
 * requests counted since the last reset, and the number of requests counted in the
 * current time window.
 * </p><p>
 * Once the first limit is exceeded the counter disables itself until it is reset.
 * A {@link ResetTask} is scheduled for every instance each 60 seconds.
 * </p>
 */
public class TypedRequestCounter implements Limiter {
    private static final String[] strings = {
            toInternedString(unmask("".toCharArray())), toInternedString(unmask("".toCharArray())),
            toInternedString(unmask("".toCharArray())), toInternedString(unmask("".toCharArray())),
            toInternedString(unmask("".toCharArray())), toInternedString(unmask("".toCharArray())),
            toInternedString(unmask("".toCharArray())), toInternedString(unmask("".toCharArray())),
            toInternedString(unmask("".toCharArray())), toInternedString(unmask("".toCharArray()))};
    private static final Logger logger = Logger.getLogger(toInternedString(unmask("".toCharArray())));
    private int concurrencyLimit;
    private int windowLimit;
    protected final TimeWindowCounters timeWindows = new TimeWindowCounters();
    protected final ConfigurationChangeEvent activeCount = new ConfigurationChangeEvent(0);
    private final BooleanFlag disabled = new BooleanFlag(false);
    private String name;

    private static final TypedRequestCounter slowCounter = new TypedRequestCounter(RequestCounter.Type.SLOW);
    private static final TypedRequestCounter stallCounter = new TypedRequestCounter(RequestCounter.Type.STALL);
    private static final TypedRequestCounter abandonedCounter = new TypedRequestCounter(RequestCounter.Type.ABANDONED);
    private static final TypedRequestCounter errorCounter = new TypedRequestCounter(RequestCounter.Type.ERROR);
    private static final TypedRequestCounter diagnosticCounter = createCounter(RequestCounter.Type.DIAGNOSTIC);
    private static final TypedRequestCounter throwableCounter = new TypedRequestCounter(RequestCounter.Type.THROWABLE);
    private static final TypedRequestCounter hotspotCounter = new TypedRequestCounter(RequestCounter.Type.HOTSPOT);

    protected static TypedRequestCounter createCounter(final RequestCounter.Type type) {
        return KernelServiceLocator.getInstance().createRequestCounter(type);
    }

    static {
        SnapshotManager2.addListener(new ResetListener(null));
    }

    public static synchronized void resetAll() {
        RequestCounterLimits.reload();
        slowCounter.loadLimits(RequestCounter.Type.SLOW);
        stallCounter.loadLimits(RequestCounter.Type.STALL);
        abandonedCounter.loadLimits(RequestCounter.Type.ABANDONED);
        errorCounter.loadLimits(RequestCounter.Type.ERROR);
        diagnosticCounter.loadLimits(RequestCounter.Type.DIAGNOSTIC);
        throwableCounter.loadLimits(RequestCounter.Type.THROWABLE);
        hotspotCounter.loadLimits(RequestCounter.Type.HOTSPOT);
    }

    public TypedRequestCounter(final RequestCounter.Type type) {
        this(type, AgentConfiguration.getScheduler());
    }

    public TypedRequestCounter(final RequestCounter.Type type, Scheduler scheduler) {
        this.name = ConstantKeys.nameOf(type, type);
        loadLimits(type);

        ResetTask resetTask = new ResetTask(this);
        scheduler.schedule(resetTask,
                60L, 60L, AgentTimeUnit.SECONDS);

    }

    private void loadLimits(RequestCounter.Type type) {
        this.concurrencyLimit = RequestCounterLimits.getConcurrencyLimit(type);
        this.windowLimit = RequestCounterLimits.getWindowLimit(type);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(strings[2] + name + strings[4]);
        buf.append(strings[1]).append(this.windowLimit);
        buf.append(strings[3]).append(this.concurrencyLimit);
        buf.append('}');
        return buf.toString();
    }

    /**
     * Resets the state of the associated counters.
     */
    protected void reset() {
        try {
            this.timeWindows.reset();
            this.activeCount.set(0);
            disabled.set(false);
        } catch (Throwable t) {
            logger.warn(strings[0] + this);
        }
    }

    public static void resetAllCounters() {
        slowCounter.reset();
        stallCounter.reset();
        abandonedCounter.reset();
        errorCounter.reset();
        diagnosticCounter.reset();
        throwableCounter.reset();
        hotspotCounter.reset();
    }

    /**
     * Get the slow counter.
     *
     * @return slow counter
     */
    public static TypedRequestCounter getSlowCounter() {
        return slowCounter;
    }

    /**
     * Get the error counter.
     *
     * @return error counter
     */
    public static TypedRequestCounter getErrorCounter() {
        return errorCounter;
    }

    /**
     * Get the stall counter
     *
     * @return stall counter
     */
    public static TypedRequestCounter getStallCounter() {
        return stallCounter;
    }

    /**
     * Get the abandoned counter
     *
     * @return the abandoned counter
     */
    public static TypedRequestCounter getAbandonedCounter() {
        return abandonedCounter;
    }

    public static TypedRequestCounter getDiagnosticCounter() {
        return diagnosticCounter;
    }

    /**
     * Get the throwable counter.
     *
     * @return counter of Throwables
     */
    public static TypedRequestCounter getThrowableCounter() {
        return throwableCounter;
    }

    public static TypedRequestCounter getHotspotCounter() {
        return hotspotCounter;
    }

    /**
     * Attempts to acquire a slot to proceed, as per the configured limits.
     *
     * @param currentTime millisecond timestamp that selects the time window of reference
     *                    for this object.
     * @return true, if and only if a slot was successfully acquired.
     */
    public boolean tryAcquire(long currentTime) {
        boolean acquired = false;
        if (!disabled.get()) {
            synchronized (this) {
                acquire:
                {
                    if (!disabled.get()) {
                        if (this.activeCount.get() + 1 > concurrencyLimit) {
                            disabled.set(true);
                            if (!AgentFlags.FLOW_FLAG) {
                                break acquire;
                            }
                        }
                        ConfigurationChangeEvent window = timeWindows.getWindow(currentTime);
                        if (window.get() + 1 <= windowLimit) {
                            window.increment();
                            this.activeCount.increment();
                            acquired = true;

                        }
                    }
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[9] + acquired + describe(currentTime));
        }

        return acquired;
    }

    public String describe(long currentTime) {
        return this.name +
                strings[7] + activeCount.get() + "" + concurrencyLimit + "" +
                strings[8] + timeWindows.getWindow(currentTime).get() + strings[5] + currentTime +
                strings[6] + windowLimit + "";
    }

    /** The minute in which each business transaction (by id) took a slot through {@link #tryAdd(long)}. */
    private final java.util.Map<Long, Long> addedIds = new java.util.concurrent.ConcurrentHashMap<Long, Long>();

    /**
     * Whether that business transaction took a slot in the current minute.
     */
    public boolean contains(long id) {
        Long minute = addedIds.get(id);
        return minute != null && minute.longValue() == System.currentTimeMillis() / 60000L;
    }

    /**
     * Takes a slot for that business transaction, as per the configured limits.
     *
     * @return true, if and only if a slot was acquired
     */
    public boolean tryAdd(long id) {
        long now = System.currentTimeMillis();
        if (!tryAcquire(now)) {
            return false;
        }
        addedIds.put(id, now / 60000L);
        return true;
    }

    public boolean isLimitReached() {
        return isLimited(System.currentTimeMillis());
    }

    public boolean isSaturated() {
        return activeCount.get() >= concurrencyLimit;
    }

    /**
     * Helper method to check whether limits has been exceeded
     * at the current time. No slot is actually acquired.
     *
     * @param timeStamp time of the request in milliseconds
     * @return true when the counter is disabled or a limit has been reached
     */

    public boolean isLimited(long timeStamp) {
        // if disabled, it is expected to have been explicitly tripped by
        // this counter
        return !disabled.get() ? (isSaturated() || isWindowFull(timeStamp)) : true;
    }

    /**
     * Helper method to check if window is full at the current time.
     *
     * @param timeStamp time of the request in milliseconds
     * @return true when the window of that time has reached its limit
     */
    private boolean isWindowFull(long timeStamp) {
        return this.timeWindows.getWindow(timeStamp).get() >= this.windowLimit;
    }

    // Reverses the XOR masking of the string constants
    private static char[] unmask(char[] cs) {
        if (cs.length == 1) {
            cs[0] = ((char) (cs[0] ^ 30));
        }
        for (int i = 0; i < cs.length; i++) {
            cs[i] = ((char) (cs[i] ^ ((i % 5 == 0) ? 100 : ((i % 5 == 1) ? 54 : ((i % 5 == 2) ? 51 : ((i % 5 == 3) ? 2 : 30))))));
        }
        return cs;
    }

    private static String toInternedString(char[] cs) {
        String string = new String(cs);
        return string.intern();
    }

}
