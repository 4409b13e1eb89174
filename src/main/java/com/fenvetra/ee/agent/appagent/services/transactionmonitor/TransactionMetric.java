/*
 * Base for per-transaction metrics that track a start time, a latest end time, a one-shot flag and
 * a count. updateEndTime only moves the end time forward, and getElapsed reports -1 until an end
 * time is set. tryAcquire returns true only for the call that switches the flag from false to
 * true, and drainCounter resets the count to zero. The label also serves as a creation time:
 * getAgeMillis parses it and subtracts it from the current clock mapped through the configuration
 * channel's skew handler. Subclasses supply the kind, the logger and the computed value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsReporter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class TransactionMetric
{
    protected final long startTime;

    protected final String label;

    protected final LongCounter durationTimer;

    protected final BooleanFlag flag;

    protected final ConfigurationChangeEvent counter;
 
    private final IConfigurationChannel configChannel;
    private static final String[] encodedStrings =
    {
         decode(""),
         decode(""), 
         decode("")
    };

    protected TransactionMetric(long startTime, String label, IConfigurationChannel configChannel)
    {
        this(startTime, label, configChannel, 0);
    }

    protected TransactionMetric(long startTime, String label, IConfigurationChannel configChannel, int initialCount)
    {
        this.startTime = startTime;
        this.label = label;
        // -1 marks that no end time has been set yet; getElapsed and updateEndTime both depend on
        // this starting value.
        this.durationTimer = new LongCounter(-1L);
        this.counter = new ConfigurationChangeEvent(initialCount);
        this.flag = new BooleanFlag(false);
        this.configChannel = configChannel;
    }

    public long getStartTime()
    {
        return startTime;
    }

    /**
     * For example, start 1000 and end 1250 give 250; before any updateEndTime call the result is
     * -1.
     */
    public long getElapsed()
    {
        return durationTimer.get() == -1L ? -1L : durationTimer.get() - startTime;
    }

    public void updateEndTime(long endTime)
    {
        // Only later times are kept, so an earlier end time that arrives out of order is ignored;
        // against the initial -1, any non-negative time is accepted.
        if (endTime > durationTimer.get())
        {
            durationTimer.set(endTime);
        }
    }

    public void recordCount(int number)
    {
        counter.record(number);
        Logger logger = getLogger();
        if (logger.isDebugEnabled())
        {
            logger.debug(String.format(encodedStrings[1], new Object[] { Integer.valueOf(number), getKind(), this }));
        }
    }

    public void setCount(int count)
    {
        counter.setCount(count);
    }

    public int getCount()
    {
        return counter.getRecorded();
    }

    public boolean tryAcquire()
    {
        return flag.compareAndSet(false, true);
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Returns -1 for a null label and for a label that is not a whole number, logging the parse
     * error in that case; for example, label "12345" gives 12345.
     */
    public long getLabelAsLong() {
        long result = -1L;
        if (label != null) {
            try {
                result = Long.parseLong(label);
            } catch (NumberFormatException ne) {
                getLogger().error(String.format(encodedStrings[2], new Object[] { ne, label }), ne);
            }
        }
        return result;
    }

    public long getAgeMillis() {
        long result = -1L;

        long txnCreated = getLabelAsLong();
        // A negative value means the label gave no usable time, so the age stays -1; for example,
        // label 5000 against a mapped time of 7500 gives 2500.
        if (txnCreated >= 0L)
        {
            Long okNow = Long.valueOf(configChannel.getSkewHandler().toServerTime(Clock.now()));

            result = okNow.longValue() - txnCreated;
        }

        return result;
    }

    public boolean isFlagSet()
    {
        return flag.get();
    }

    public abstract String getKind();

    /**
     * With counterFlowFlag at 0, the loop either sees zero and returns -1, or swaps the current
     * value for zero and returns 0. A compareAndSet that fails because of a concurrent change
     * retries with the fresh value. The drained amount itself is not returned.
     */
    public int drainCounter() {
        int defaultAgentFlag = AgentFlags.counterFlowFlag;
        int returnValue = -1;
        if (counter != null) {

            int n;
            do {
                n = counter.get();
                if ((n == 0) && (defaultAgentFlag == 0)) {
                    break;
                }
                if (counter.compareAndSet(n, 0)) {
                    returnValue = 0;
                    if (defaultAgentFlag == 0) {
                        break;
                    }
                } 
            }while (defaultAgentFlag == 0);
        }
        return returnValue;
    }

    public abstract long computeValue(MetricReporter paramMetricReporter, TransactionMetricsReporter paramTransactionMetricsReporter, TransactionMonitor paramTransactionServices, TransactionInfo paramTransactionMetricsContainer);

    public abstract Logger getLogger();

    @Override
    public String toString()
    {
        // A null label is replaced before formatting, so the format never receives a null label.
        return String.format(encodedStrings[0], new Object[] { Long.valueOf(startTime), label != null ? label : "", Long.valueOf(durationTimer.get()), Boolean.toString(flag.get()), Integer.valueOf(counter.get()) });
    }

    // XOR-decodes an obfuscated string constant with a five-value rotating key.
    private static String decode(String encoded)
    {
        // The mask is chosen by index modulo 5; for example, index 4 uses the default mask 50.
        char[] chars = encoded.toCharArray();
        for (int offset = 0; chars.length > offset; offset++) {
            int mask;
            switch (offset % 5) {
                case 0:
                    mask = 81;
                    break;
                case 1:
                    mask = 22;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 117;
                    break;
                default:
                    mask = 50;
                    break;
            }
            chars[offset] = (char) (chars[offset] ^ mask);
        }
        return new String(chars).intern();
    }
}
