/*
 * Measures how long an asynchronous piece of work tied to a transaction took, and reports that
 * time once as an average-async-processing-time metric. The constructor passes the start time,
 * method name and configuration channel to TransactionMetric, along with the value 1. computeValue
 * first claims the metric through tryAcquire and stamps the end time with Clock.now(). It records
 * only when reporting is enabled, the transaction has a config and the duration is positive. Each
 * path that records nothing returns -1.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsReporter;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;

public class AverageAsyncProcessingTimeMetric extends TransactionMetric
{

    static final Logger logger;
    private static final String className;
    private static final String[] strings;

    /**
     * Fills the message table used by the debug logs, then resolves the logger and the kind name
     * that getKind returns.
     */
    static
    {
        String[] obfStrings = new String[6];
        obfStrings[0] = xorCharsToString(stringToXorChars(""));
        obfStrings[1] = xorCharsToString(stringToXorChars(""));
        obfStrings[2] = xorCharsToString(stringToXorChars(""));
        obfStrings[3] = xorCharsToString(stringToXorChars(""));
        obfStrings[4] = xorCharsToString(stringToXorChars(""));
        obfStrings[5] = xorCharsToString(stringToXorChars(""));
        strings = obfStrings;
        logger = Logger.getLogger(xorCharsToString(stringToXorChars("")));
        className = ReflectionUtil.classNameOf(AverageAsyncProcessingTimeMetric.class);
    }

    public AverageAsyncProcessingTimeMetric(long startTime,String originalMethodName,IConfigurationChannel configurationChannel) {
        super(startTime,originalMethodName,configurationChannel, 1);
    }

    @Override
    public String getKind() {
         return className;
    }

    @Override
    public long computeValue(MetricReporter metricReporter,TransactionMetricsReporter transactionMetricsReporter, TransactionMonitor txServices,
                             TransactionInfo tx) {
        // A refused tryAcquire means no value is computed on this call, and -1 tells the caller
        // that nothing was recorded.
        if(!tryAcquire()) {
            if(logger.isDebugEnabled())
                logger.debug(strings[3]+tx.hashCode()+strings[1]);
            return -1;
        }
        // The end time is stamped before the reportEnabled check, so it is set even when reporting
        // is off and the method returns -1.
        updateEndTime(Clock.now());
        if (!TransactionMonitorAgentService.reportEnabled) {
              return -1;
        }

        long duration = getElapsed();
        TransactionContext txConfig = tx.getTransactionConfig();
        if(logger.isDebugEnabled()) {
            logger.debug( strings[5]+tx.hashCode()+strings[0]+this);
        }
         // A transaction without a config, or a duration of zero or less, is dropped here and -1
         // is returned.
         if (txConfig != null && duration>0) {
            if(logger.isDebugEnabled()) {
                logger.debug(strings[2] + duration + strings[4]+txConfig.getName()+"");
            }

            // The matches are copied so that removing the last entry leaves the transaction's own
            // list untouched. For example, [a, b, c] gives a flowmap id of [a, b], and [a] gives
            // []. The size check keeps an empty list empty instead of removing at index -1.
            ArrayList flowmapId = new ArrayList<>(tx.getMatches());
            if (flowmapId.size() > 0) {
                CollectionUtil.removeAt(flowmapId, flowmapId.size() - 1);
            }
            long componentId = TransactionMonitorAgentService.getComponentId();
            // The same duration goes to two places: the MetricReporter, keyed by component id,
            // counter type and flowmap id, and the per-transaction TransactionMetricsReporter.
            metricReporter.recordValueTracked(txConfig,new MetricDescriptor(componentId, BTPerformanceCounterType.AVERAGE_ASYNC_PROCESSING_TIME, flowmapId),duration);
            transactionMetricsReporter.recordDuration(duration);
            return duration;
        }
        return -1;
    }


    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * XORs the character with 77 only when the input is exactly one character long; any other
     * input is returned as its plain char array.
     */
    private static char[] stringToXorChars(String s) {
        char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 77);
        }
        return charArray;
    }

    // Decodes an obfuscated string constant with a rotating XOR key.
    private static String xorCharsToString(char[] charArray) {
        int i = 0;
        for (int length = charArray.length; length > i; i++) {
            char c = charArray[i];
            // The XOR key cycles every five positions: 21, 39, 113, 2, 77. For example, index 7
            // uses 113 because 7 % 5 is 2. The result is interned, so equal results share one
            // String instance.
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 21);
                    break;
                case 1:
                    c = (char) (c ^ 39);
                    break;
                case 2:
                    c = (char) (c ^ 113);
                    break;
                case 3:
                    c = (char) (c ^ 2);
                    break;
                default:
                    c = (char) (c ^ 77);
                    break;
            }
            charArray[i] = c;
        }
        return new String(charArray).intern();

    }
}
