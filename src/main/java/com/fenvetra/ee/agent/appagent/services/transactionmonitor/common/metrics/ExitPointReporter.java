/*
 * Forwards exit-point timings to an ExitPointMetricCollector built from the agent context's metric
 * registry, and passes reset and refresh calls to the same collector. Every public entry point
 * first asks the transaction monitor service singleton whether monitoring is disabled and returns
 * without doing anything if it is. When recording, registration errors raised by the collector are
 * logged as warnings that include the exit-point type, and are not thrown to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitPointReporter implements ErrorMonitor {
    
    private static final Logger log;
    private static final String[] messages;
    
    static {
        // The log message texts and the logger name are built once, at class load, by passing each
        // literal through toXorChars and then fromXorChars.
        messages = new String[]{
            fromXorChars(toXorChars("")), 
            fromXorChars(toXorChars(""))  
        };
        log = Logger.getLogger(fromXorChars(toXorChars("")));
        
    }
    
    private final ExitPointMetricCollector exitPointMetrics;

    public ExitPointReporter(AgentContext agentContext) {
        exitPointMetrics = new ExitPointMetricCollector(agentContext.getMetricRegistry());
    }

    public void recordExitPoint(TransactionExitPointType t, String displayName, int duration, boolean async) {
        if (isMonitoringDisabled()) {
            return;
        }

        recordExitPointSafely(t, displayName, duration, async);
    }

    /**
     * Only DuplicateMetricException and MetricDefinitionException are caught here, so any other
     * exception from the collector reaches the caller of recordExitPoint.
     */
    private void recordExitPointSafely(TransactionExitPointType t, String displayName, int duration, boolean async) {
        try {
            exitPointMetrics.recordExitPoint(t, displayName, duration, async);
        }
        catch (DuplicateMetricException e) {
            log.warn(messages[0] + t + "", e);
        }
        catch (MetricDefinitionException e) {
            log.warn(messages[1] + t + "", e);
        }
    }

    public void reset() {
        if (isMonitoringDisabled()) {
            return;
        }

        exitPointMetrics.reset();

    }

    public void refresh() {
        if (isMonitoringDisabled()) {
            return;
        }

        exitPointMetrics.refresh();
    }

    private boolean isMonitoringDisabled() {
        // The flag is read on every call, so a change to the service's disabled state takes effect
        // on the next record, reset or refresh.
        return TransactionMonitorAgentService.getInstance().isDisabled();
    }


    /**
     * Returns the characters of input; a one-character input is first XORed with the key below,
     * while empty and longer inputs pass through unchanged.
     */
    private static char[] toXorChars(String input)
    {
        final int xorKey = 'j';
        char[] chars = input.toCharArray();
        if (chars.length == 1)
        {
            //single character strings get an extra xor with the key.
            chars[0] = (char) (chars[0] ^ xorKey);
        }
        return chars;
    }

    private static String fromXorChars(char[] xorChars)
    {
        int length = xorChars.length;
        int i = 0;
        while (length > i)
        {
            // Position i is XORed with one of five key characters chosen by i % 5, so the key
            // pattern repeats every five characters; an empty array yields an empty string.
            xorChars[i] = (char) (xorChars[i] ^ (((i % 5) == 0) ? ':' : (((i % 5) == 1) ? '\u007f' : (((i % 5) == 2) ? 'z' : (((i % 5) == 3) ? 'q' : 'j'))))); //retrieve the xor key and decode the current byte.
            i++;
        }
        // The array is changed in place, and the result is interned so equal texts share one
        // String instance.
        return (new String(xorChars)).intern();
    }
}
