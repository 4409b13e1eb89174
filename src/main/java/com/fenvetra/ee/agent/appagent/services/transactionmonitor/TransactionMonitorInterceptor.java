/*
 * Continues, on the current thread, a transaction handed off from elsewhere, and ends it when the
 * intercepted method returns. On method begin it checks that new instrumentation is on and the
 * monitor is not paused, then looks up a TransactionInfo keyed by the invoker in the thread
 * context. If the thread already runs a transaction, it invalidates the handed-off exit call and
 * tracks nothing. Otherwise it relabels the correlation with the backend resolved for this site,
 * registers the continuing transaction and notifies the service-endpoint handler. The returned
 * object becomes the tracking key passed to onMethodEndTracked, which updates snapshot
 * correlation, releases the info and ends the continuing transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.DefaultServiceEndpointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointsHandler;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Interceptor that continues a tracked transaction on the current thread
 * and ends it when the intercepted method returns.
 */

public class TransactionMonitorInterceptor extends AbstractInterceptor implements Interceptor {

    private static final Logger logger;
    public static final String interceptorName;
    public static final String interceptorDescription;
    private static final int interceptorId;

    private final TransactionMonitor transactionMonitor;
    /**
     * The monitor's backend registry, read once at construction; updateCorrelation uses it to map
     * backend labels to numeric ids.
     */
    private final ExitCallRegistry idRegistry;

    /**
     * Created per interceptor instance; it is told of each continued transaction's start and of
     * its end, with whether an exception ended it.
     */
    private final ServiceEndPointsHandler serviceEndPointsHandler;

    private static final String[] decodedStrings;

    static {
        String[] strings = new String[17];
        interceptorDescription = decodeString(toXorChars(""));
        interceptorName = decodeString(toXorChars(""));
        strings[0] = decodeString(toXorChars(""));
        strings[1] = decodeString(toXorChars(""));
        strings[2] = decodeString(toXorChars(""));
        strings[3] = decodeString(toXorChars(""));
        strings[4] = decodeString(toXorChars(""));
        strings[5] = decodeString(toXorChars(""));
        strings[6] = decodeString(toXorChars(""));
        strings[7] = decodeString(toXorChars(""));
        strings[8] = decodeString(toXorChars(""));
        strings[9] = decodeString(toXorChars(""));
        strings[10] = decodeString(toXorChars(""));
        strings[11] = decodeString(toXorChars(""));
        strings[12] = decodeString(toXorChars(""));
        strings[13] = decodeString(toXorChars(""));
        strings[14] = decodeString(toXorChars(""));
        strings[15] = decodeString(toXorChars(""));
        strings[16] = decodeString(toXorChars(""));
        decodedStrings = strings;

        logger = Logger.getLogger(decodeString(toXorChars("")));

        // The id is the ordinal of the AsyncHandOffExecutionInterceptor constant, and
        // getInterceptorId reports it.
        interceptorId = Id.AsyncHandOffExecutionInterceptor.ordinal();
    }


    public TransactionMonitorInterceptor() {
        // The agent service must already hold a transaction monitor, because the other constructor
        // calls getBackendRegistry on it at once.
        this(TransactionMonitorAgentService.getTransactionMonitor());
    }

    protected TransactionMonitorInterceptor(final TransactionMonitor transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
        this.idRegistry = transactionMonitor.getBackendRegistry();
        this.serviceEndPointsHandler = new DefaultServiceEndpointFactory();

    }
    public Object onMethodBeginTracked(Object invoker, String className,
                                       String methodName, Object[] params, int internalId) {

        // The thread's demarcator must be a ThreadTransactionContext, or the cast throws
        // ClassCastException.
        return beginTracking(invoker, className, methodName, params, internalId, (ThreadTransactionContext) TransactionMonitorAgentService.getDemarcator());
    }

    protected Object beginTracking(Object invoker, String className,
                                   String methodName, Object[] params, int internalId, ThreadTransactionContext threadCtx) {
        // Let's mark this as untracked
        TransactionInfo continuedInfo = null;

        // A null result means no tracking key, so onMethodEndTracked returns early and does no
        // cleanup.
        if (!TransactionMonitorAgentService.newInstrumentationEnabled) {
            return null;
        }

        // A paused monitor still counts the call as a skipped transaction before giving up.
        if (transactionMonitor.isPaused()) {
            transactionMonitor.recordSkippedTransaction();
            if (logger.isTraceEnabled()) {
                logger.trace(decodedStrings[11]);
            }
            return null;
        }

        // The lookup key comes from getTrackingKey, which is the invoker itself, so the handed-off
        // info must have been stored under that object.
        TransactionInfo trackingInfo = threadCtx.getTransaction(getTrackingKey(invoker, params));

        //
        // if we have a request in process, we are not performing any correlation.
        //
        TransactionContext4 transactionContext = transactionMonitor.getCurrentTransaction();
        // When the thread already runs a transaction, the handed-off exit call is marked invalid
        // and the context is told, and null is returned so nothing is continued or ended.
        if (transactionContext != null) {
            if (trackingInfo != null) {
                SnapshotExitCall exitPoint = trackingInfo.getExitCall();
                if (null != exitPoint) {
                    exitPoint.setValid(false);
                    transactionContext.onExitCallInvalidated();
                    if (logger.isDebugEnabled()) {
                        logger.debug(decodedStrings[14] + exitPoint.getCallElement() + decodedStrings[10] + decodedStrings[13] + transactionContext + "");
                    }
                }
            }
            return null;
        }

        if (trackingInfo != null) {
            if (logger.isDebugEnabled()) {
                int depth = trackingInfo.getDepth();
                logger.debug(decodedStrings[12] + depth);
            }

            ExitCallDefinition exitPoint = null;
            exitPoint = getSnapshotDefinition(internalId);
            updateCorrelation(invoker, className, methodName, params,
                              exitPoint, trackingInfo);

            // A null result means the thread context did not take on the transaction; then the
            // handler is not notified and null is returned.
            continuedInfo = threadCtx.addContinuingTransactionInfo(trackingInfo);
            if(logger.isDebugEnabled()){
                logger.debug(decodedStrings[9] + continuedInfo);
            }
            if (continuedInfo != null)
            {
                this.serviceEndPointsHandler.onTransactionStart(invoker, className, methodName, params, internalId, trackingInfo, threadCtx, transactionMonitor);
            }
        }
        return continuedInfo;
    }

    private ExitCallDefinition getSnapshotDefinition(int interestEntryId) {
        // Takes the definition of the first binding of the site registered under internalId, so
        // that site needs at least one binding and its definition must be an ExitCallDefinition.
        return (ExitCallDefinition) transactionMonitor.getServiceContext().getService(BciEngineService.class).getSite(interestEntryId).getBindings()[0].getDefinition();
    }

    protected void updateCorrelation(final Object invoker, final String className,
                                     final String methodName, final Object[] params,
                                     final ExitCallDefinition exitPoint, TransactionInfo trackingInfo) {
        // Relabels the tracked correlation to the backend this site resolves. Example: label "A"
        // has id 7 and the resolved backend "B" has id 9; if the last match entry has id "7" it
        // becomes "9", and the label becomes "B". If the last entry held "3", it stays as it is
        // but the label still becomes "B".
        boolean debug = logger.isDebugEnabled();

        if (!transactionMonitor.isCorrelationEnabled()) {
            return;
        }

        // get the action
        final int action = exitPoint.getAction();

        // relevant for exit point
        if (action != 5
                && action != 6) {
            return;
        }

        // resolve the backend name
        String backendname = TransactionMonitorService3
        .getTransactionName(invoker, className, methodName, params, exitPoint);
        if (debug) {
            logger.debug(decodedStrings[6] + backendname + decodedStrings[8]);
        }

        String correlationLabel = trackingInfo.getLabel();
        // A missing label, or one already equal to the resolved backend, leaves nothing to change.
        if ((null == correlationLabel) || (correlationLabel.equals(backendname))) {
            logger.debug(decodedStrings[1]);
            return;
        }

        Long entityId = idRegistry.getId(correlationLabel);
        String entityIdAsString = String.valueOf(entityId);

        // If the old label has no registered id, the label stays unchanged.
        if (null == entityId) {
            logger.debug(decodedStrings[3]);
            return;
        }

        List<ExitPointEntry> entries = trackingInfo.getMatches();
        if (entries.isEmpty()) {
            logger.debug(decodedStrings[0]);
            return;
        }

        //Replace the last element in the list with the new backend.
        ExitPointEntry entry = entries.get(entries.size() - 1);

        if (null == entry) {
            logger.debug(decodedStrings[5]);
            return;
        }

        // Ids are compared as strings, so the entry's id must be in the same decimal form that
        // String.valueOf gives for the registry's Long.
        if (entry.getId().equals(entityIdAsString)) {
            Long id = idRegistry.getId(backendname);
            // If the new backend has no registered id, the method returns before the label is
            // changed, so entry and label stay consistent.
            if (id == null) {
                if (debug) {
                    logger.debug(decodedStrings[4] + backendname + decodedStrings[7]);
                }
                return;
            }
            entry.setId(String.valueOf(id));
            if (debug) {
                logger.debug(decodedStrings[2] + id);
            }
        }

        // change the info
        trackingInfo.setLabel(backendname);
    }


    public void onMethodEndTracked(Object trackingKey, Object invoker, String className,
                                   String methodName, Object[] params, Throwable exception,
                                   Object returnValue, int internalId) {
        if (logger.isDebugEnabled()) {
            logger.debug(decodedStrings[16] + trackingKey + decodedStrings[15]);
        }
        // A null key means beginTracking tracked nothing for this call.
        if (trackingKey == null) return;
        if(!TransactionMonitorAgentService.newInstrumentationEnabled) return;

        ThreadTransactionContext threadCtx = (ThreadTransactionContext) TransactionMonitorAgentService.getDemarcator();

        // if we made it this far, it means we have someone to clean up.
        if (trackingKey instanceof Boolean) {
            threadCtx.removeCurrentThreadFromTransaction(exception);
            if (AgentFlags.branchFlag == 0) {
                return;
            }
        }
        TransactionInfo trackingInfo = (TransactionInfo) trackingKey;

        // Correlation is updated from the finished info before it is released from the registry,
        // and the continuing transaction is ended only after both steps.
        SnapshotCorrelationUpdater.update(logger,
                                             trackingInfo, transactionMonitor.getCurrentTransaction(), transactionMonitor.getTransactionRegistry());

        transactionMonitor.getTransactionRegistry().release(trackingInfo);

        threadCtx.endContinuingTransactionAndRemoveCurrentThread(exception);
        // The handler learns only whether an exception ended the method, not which one.
        this.serviceEndPointsHandler.onTransactionEnd(null != exception);
    }


    public Object getTrackingKey(Object invoker, Object[] params) {
        // The params are ignored; the invoker alone identifies the tracked transaction.
        return invoker;

    }


    public int getInterceptorId() {
        return interceptorId;
    }
    public String getName() {
        return interceptorName;
    }
    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * Parameters are needed because updateCorrelation passes them to backend-name resolution.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * The end callback is required, since it releases the info and removes the thread from the
     * transaction.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public int getPriority() {
        return 9700;
    }

    private static char[] toXorChars(String str) {
        // A one-character string gets an extra XOR with 'B' before decodeString; longer and empty
        // strings pass unchanged.
        char[] logChars = str.toCharArray();
        if (logChars.length == 1)
            logChars[0] = ((char) (logChars[0] ^ 'B'));
        return logChars;
    }

    private static String decodeString(char[] buf) {
        // Each character is XORed with a five-value key that repeats by position; for example,
        // index 7 gives 7 % 5 = 2 and so uses 99, and the result is interned.
        for (int i = 0, len = buf.length; i < len; i++)
            buf[i] ^= switch (i % 5) {
                case 0 -> 25;
                case 1 -> 13;
                case 2 -> 99;
                case 3 -> 63;
                default -> 66;
            };
        return new String(buf).intern();
    }
}
