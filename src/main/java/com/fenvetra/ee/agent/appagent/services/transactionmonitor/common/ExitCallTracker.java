/*
 * Opens and closes custom exit calls inside the transaction that the transaction monitor reports
 * as current, and passes fork exit calls and exit-call metrics into that transaction.
 * startExitCall and startExitCallWithMap both lead into beginExitCall, which builds a
 * CustomExitCallInterceptor and stores it in currentExitCall. endExitCall later reads that same
 * slot, marks the call and empties it, so each start must be paired with an end before the next
 * start can succeed. Every text constant is produced once in the static block, before any instance
 * exists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CustomExitCallInterceptor;
import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExitCallTracker extends AbstractExitCallTracker
{

    /**
     * Message fragments filled by the static block; indexes 0 to 8 are joined around values in the
     * exception and log texts below.
     */
    private static final String[] strings = new String[9];
    /**
     * Built at construction, after the static block has set CLASS_NAME and METHOD_NAME; it has a
     * fresh Object as receiver and no arguments, and every interceptor this tracker creates shares
     * it.
     */
    private final MethodExecutionEnvironment environment = new MethodExecutionEnvironment(new Object(), CLASS_NAME, METHOD_NAME, new Object[0]);
    public static final String CLASS_NAME;
    public static final String METHOD_NAME;

    public static final String DEFAULT_NAME;
    private static final String KEY;

    /**
     * Slot for the exit call opened by beginExitCall; a null from get() means none is open, and
     * endExitCall empties it with remove().
     */
    private ObjectPool<CustomExitCallInterceptor> currentExitCall;

    public ExitCallTracker()
    {
        currentExitCall = new ObjectPool<>();
    }

    public String startExitCall(String toTier, String backendName, boolean async)
    {
        // A tier is required; an empty one fails at once instead of returning null like the later
        // checks do.
        if (StringUtils.isEmpty(toTier))
        {
            throw new IllegalArgumentException(strings[8] + toTier + strings[4]);
        }

        // An empty backend name falls back to DEFAULT_NAME; startExitCallWithMap does not apply
        // this default.
        if (StringUtils.isEmpty(backendName))
        {
            backendName = DEFAULT_NAME;
        }

        // The tier becomes the call's single property, stored under KEY; e.g. tier "orders" yields
        // a map with the one entry KEY -> "orders".
        final Map properties = new HashMap(1);
        properties.put(KEY, toTier);

        return beginExitCall(properties, backendName, async);
    }

    public String startExitCallWithMap(Map<String, String> properties, String backendName, boolean async)
    {
        // Null and empty maps are both rejected; the map is passed on as given.
        if (properties == null || properties.size() == 0)
        {
            throw new IllegalArgumentException(strings[5] + properties + strings[4]);
        }
        return beginExitCall(properties, backendName, async);
    }

    /**
     * Returns the snapshot detail of the new call, or null in each case that opens nothing:
     * tracking disabled, no current transaction, or a call already open.
     */
    private String beginExitCall(Map<String, String> properties, String backendName, boolean async)
    {
        if (isDisabled())
        {
            return null;
        }

        final TransactionContext4 transactionContext = currentTransaction();

        if (transactionContext == null)
        {
            return null;
        }

        CustomExitCallInterceptor _exitCall = currentExitCall.get();
        // Only one call may be open at a time: a second start before endExitCall is logged and
        // ignored, and the first call stays in place.
        if (_exitCall != null)
        {
            LOG.info(strings[1] + _exitCall
                    + strings[2]);
            return null;
        }

        final CustomExitCallInterceptor exitCall = new CustomExitCallInterceptor(environment, properties, backendName, async);
        // Stored before getSnapshotDetail, so a throw there still leaves the call open for
        // endExitCall to close.
        currentExitCall.set(exitCall);

        try
        {
            return exitCall.getSnapshotDetail();
        } catch (Throwable t)
        {
            // A failure is logged with the transaction and the call, and the caller gets null.
            LOG.error(strings[3] + transactionContext + strings[0] + exitCall + "", t);
        }
        return null;
    }

    /**
     * Closes the call opened by beginExitCall, marking it failed or not with the summary; does
     * nothing when tracking is disabled or there is no transaction.
     */
    public void endExitCall(boolean fail, String summaryMessage)
    {
        if (isDisabled())
        {
            return;
        }

        // Reads the transaction directly, so unlike currentTransaction it logs no debug line when
        // there is none.
        final TransactionContext4 transactionContext =
                TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransaction();

        if (transactionContext == null)
        {
            return;
        }

        CustomExitCallInterceptor exitCall = currentExitCall.get();
        if (exitCall == null)
        {
            LOG.info(strings[6]);
            return;
        }

        try
        {
            exitCall.markFailed(fail, summaryMessage);
            // Emptied only after markFailed returns, which lets the next start succeed.
            currentExitCall.remove();
        } catch (Throwable t)
        {
            LOG.error(strings[3] + transactionContext + strings[0] + exitCall + "", t);
        }
    }

    /**
     * Returns the monitor's current transaction as is, logging at debug level when it is null.
     */
    private TransactionContext4 currentTransaction()
    {
        TransactionContext4 transactionContext = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransaction();
        if (transactionContext == null)
        {
            LOG.debug(strings[7]);
        }
        return transactionContext;
    }

    private static final Logger LOG;

    /**
     * Runs before any constructor, so the instance field environment sees CLASS_NAME and
     * METHOD_NAME already set; each constant passes through toXorChars and then decodeXor.
     */
    static
    {
        DEFAULT_NAME = decodeXor(toXorChars(""));
        CLASS_NAME = decodeXor(toXorChars(""));
        METHOD_NAME = decodeXor(toXorChars(""));
        KEY = decodeXor(toXorChars(""));

        strings[0] = decodeXor(toXorChars(""));

        strings[1] = decodeXor(toXorChars(""));

        strings[2] = decodeXor(toXorChars(""));

        strings[3] = decodeXor(toXorChars(""));

        strings[4] = decodeXor(toXorChars(""));

        strings[5] = decodeXor(toXorChars(""));

        strings[6] = decodeXor(toXorChars(""));

        strings[7] = decodeXor(toXorChars(""));

        strings[8] = decodeXor(toXorChars(""));

        LOG = Logger.getLogger(decodeXor(toXorChars("")));

    }

    /**
     * Copies the text into a fresh array that decodeXor may change in place; only one-character
     * input gets the extra first-character XOR, and longer or empty input passes through
     * unchanged.
     */
    private static char[] toXorChars(String str)
    {
        char[] toret = str.toCharArray();
        if (toret.length == 1)
        {
            /* Short strings carry an extra mask on the first character */
            toret[0] ^= 0x1c;
        }
        return toret;
    }

    /* Undoes the repeating five-key XOR mask */
    private static String decodeXor(char[] rawString)
    {
        int rawLength = rawString.length;
        for (int i = 0; i < rawLength; i++)
        {
            // The key is picked by position modulo 5, e.g. index 7 takes the case 2 key and index
            // 10 the case 0 key.
            switch (i % 5)
            {
            case 0:
                rawString[i] ^= (char)'M';
                break;
            case 1:
                rawString[i] ^= (char)'\n';
                break;
            case 2:
                rawString[i] ^= (char)'n';
                break;
            case 3:
                rawString[i] ^= (char)'g';
                break;
            default:
                rawString[i] ^= (char)'\34';
                break;
            }
        }
        // Interned so that equal texts share one String instance.
        return new String(rawString).intern();
    }

    /**
     * Filled by callers through getCallStack; nothing in this class pushes to it or pops from it.
     */
    private final Deque<SnapshotExitCall> callStack = new ArrayDeque<SnapshotExitCall>();

    /** Takes the exit calls of the earlier forks out of the running transaction's snapshot calls. */
    public void clear() {
        TransactionContext4 transaction = currentTransaction();
        if (transaction != null) {
            // Removes each completed call equal to an entry of callStack but leaves callStack
            // itself unchanged; with no current transaction nothing happens.
            transaction.getCompletedCalls().removeAll(callStack);
        }
    }

    /** Hands a fork's exit call to the running transaction's snapshot calls. */
    public void add(SnapshotExitCall exitCall) {
        TransactionContext4 transaction = currentTransaction();
        if (transaction != null) {
            // Appended to the transaction's completed calls only; callStack is not touched, so
            // clear() removes this call only if a caller also pushed it there.
            transaction.getCompletedCalls().add(exitCall);
        }
    }

    /** The snapshot exit calls of the transaction's forks, the latest on top. */
    public Deque<SnapshotExitCall> getCallStack() {
        // Returns the live deque, not a copy; what callers push here is what clear() later
        // removes.
        return callStack;
    }

    /**
     * Records one exit call of the transaction to the backend, with the exit points it went through, in the
     * monitor's exit-call metrics; a metric that cannot be defined is logged.
     */
    public void recordExitCall(TransactionContext4 transaction, String backend, TransactionExitPointType exitPointType,
                               String exitPointName, List<ExitPointEntry> exitPoints, boolean collectTime, int elapsed,
                               boolean error, boolean async, ExitCall exitCall, boolean reportMetric) {
        // Only the two metric-definition exceptions are caught, and they are logged by message
        // without a stack trace; any other exception reaches the caller.
        try {
            TransactionMonitorAgentService.getTransactionMonitor().getExitCallMetricManager().recordExitCall(transaction, backend,
                    exitPointType, exitPointName, exitPoints, collectTime, elapsed, error, async, exitCall, reportMetric);
        } catch (MetricDefinitionException e) {
            LOG.warn(e.toString());
        } catch (DuplicateMetricException e) {
            LOG.warn(e.toString());
        }
    }
}
