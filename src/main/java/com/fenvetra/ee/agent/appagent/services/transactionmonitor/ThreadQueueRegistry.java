package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsReporter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThreadQueueRegistry
{
    private static final Logger logger;
    private final TransactionMetricsReporter eventMetrics;
    private final MetricReporter gaugeMetrics;
    private final TransactionMonitor context;


    /**
    * Constructor that takes all the dependencies.
    */
    public ThreadQueueRegistry(TransactionMetricsReporter eventMetrics, MetricReporter gaugeMetrics, TransactionMonitor context)
    {
        this.eventMetrics = eventMetrics;
        this.gaugeMetrics = gaugeMetrics;
        this.context = context;
    }

    /**
    * Constructor that uses the transaction monitor as the context.
    */
    public ThreadQueueRegistry(TransactionMetricsReporter eventMetrics, MetricReporter gaugeMetrics)
    {
        this(eventMetrics, gaugeMetrics, TransactionMonitorAgentService.getTransactionMonitor());
    }

    /**
    * Reports the entry match point when reporting is enabled, then the exit match point.
    * @param transactionInfo
    */
    public void reportTransaction(TransactionInfo transactionInfo)
    {
        if (TransactionMonitorAgentService.reportEnabled)
        {
            reportMatchPoint(transactionInfo);
        }
        reportDefault(transactionInfo);
    }

    /**
    * Reports the match point event.
    * @param transactionInfo - Data structure that exposes the metric associated with the event
    * @return the computed value, or -1 if nothing was reported
    */
    public long reportMatchPoint(TransactionInfo transactionInfo)
    {
        AverageAsyncProcessingTimeMetric avg = transactionInfo.getEntryMatch();
        if (avg != null)
        {
            return reportMetric(transactionInfo, avg, false);
        }
        return -1;
    }

    private long reportMetric(final TransactionInfo transactionInfo, final TransactionMetric metric, final boolean drain)
    {
        int count = drain ? metric.drainCounter() : metric.getCount();

        if (logger.isDebugEnabled())
        {
            
            logger.debug(strings[0] + metric.getStartTime() + strings[1] + count + "");
        }
        // the value is only computed once the count is zero
        if (count == 0)
        {
            long duration = metric.computeValue(gaugeMetrics, eventMetrics, context, transactionInfo);
            return duration;
        }
        return -1;
    }

            
    /**
    * Report the event that the user has defined as the exit match point into the metric reporter
    */
    public long reportDefault(TransactionInfo transactionInfo)
    {
        return reportWithFlag(transactionInfo, false);
    }

            

    /**
    * Report the event that the user has defined as the exit match point into the metric reporter
    */
    public long reportWithFlag(TransactionInfo transactionInfo, boolean drainCounter)
    {
        // Report exit metric
        EndToEndLatencyCollector exit = transactionInfo.getExitMatch();
        if (exit != null)
        {
            return reportMetric(transactionInfo, exit, drainCounter);
        }
        return -1;
    }
    /**
     * Decodes an obfuscated string constant.
     */
    private static char[] decodeChars(String s)
    {
        char[] result = s.toCharArray();
        if (result.length == 1)
        {
            result[0] ^= 0x66;
        }
        return result;
    }

    private static String xorDecode(char[] c)
    {
        for (int i = 0, l = c.length; i < l; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 102;
                    break;
            }
            c[i] = (char)(c[i] ^ key);
        }
        return (new String(c)).intern();
    }

    private static final String[] strings;
    static
    {
        logger = Logger.getLogger(xorDecode(decodeChars("")));
        strings = new String[] {
            xorDecode(decodeChars("")),
            xorDecode(decodeChars("")) };
    }
}
