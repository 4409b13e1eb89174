/*
 * Collects request segments and process snapshots into two bounded in-memory queues and ships them
 * together to the controller in one request per run pass. submitRequest turns a SnapshotRequest
 * into a RequestSegmentData through buildSegment. buildSegment fills the segment from the request
 * and the SnapshotReporter, then either returns it for queuing or hands it to the
 * SnapshotRequestQueue to be held. run drains the held segments that are ready, plus both queues,
 * sends them through a SnapshotControllerRequest, and passes exit-call data on to
 * TransactionStatsReporter. Two byte counters track the estimated size of call graphs and
 * allocation graphs, and the request counter gates new submissions against
 * SnapshotManager2.requestSegmentLimitKb.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigChangeLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStatsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallProperties;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ServiceEndPointSet;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.SnapshotControllerRequest;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.NullSafe;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * SnapshotDispatcher queues request segments and process snapshots
 * and sends them to the controller.
 *
 */
public class SnapshotDispatcher implements CleanupHook {

    /**
     * Assigned in the static block at the end of the class, so every instance field initializer,
     * including loggerWrapper, sees it already set.
     */
    private static final Logger logger;
    /**
     * Wraps the class logger for calls that need a Log4jAdapter, such as detaching invalid exit
     * calls in filterValidExitCalls.
     */
    private final Log4jAdapter loggerWrapper = new Log4jAdapter(logger);

    /**
     * Caps the warnings in sendSnapshots: while consecutiveFailures is below this value a missing
     * next request is logged; after that it is counted silently until a received request resets
     * it.
     */
    private static final int MAX_FAILURES = 5;
    /**
     * Bound for requestSegmentQueue; once 500 segments are waiting, offers fail and the segment is
     * dropped.
     */
    private static final int REQUEST_QUEUE_CAPACITY = 500;
    /**
     * Bound for processSnapshotQueue; once 100 snapshots are waiting, offers fail and the snapshot
     * is dropped.
     */
    private static final int PROCESS_QUEUE_CAPACITY = 100;
    /**
     * Shared zero-length array set on segments whose exit-call summary has no array, so readers
     * see an empty array instead of null.
     */
    private static final SnapshotExitCall[] EMPTY_EXIT_CALLS = new SnapshotExitCall[0];

    private final IConfigurationChannel configChannel;
    /**
     * Running estimate, in bytes, of the call-graph data added to request segments;
     * isOverMemoryLimit compares it against the configured kilobyte limit.
     */
    private final ConfigurationChangeEvent requestSizeCounter;
    /**
     * Holds segments that SnapshotReporter.shouldHold kept back; run merges its ready segments
     * with the queue on each pass.
     */
    private final SnapshotRequestQueue pendingSegmentSource;
    private final BlockingQueue<RequestSegmentData> requestSegmentQueue;

    /**
     * Running byte estimate for the call graphs and allocation graphs of process snapshots, raised
     * in sendCallGraph and sendAllocationGraph.
     */
    private final ConfigurationChangeEvent processSizeCounter;
    private final BlockingQueue<ProcessSnapshotData> processSnapshotQueue;

    private final SnapshotRecorder snapshotPrinter;
    private final AgentRuntime controllerRequestFactory;
    private final SnapshotReporter transactionFilter;
    /**
     * Volatile so a setEnabled call from another thread is seen by the next run pass; when false,
     * run still drains the queues but sends nothing.
     */
    private volatile boolean enabled = true;
    private final TransactionMonitor transactionMonitor;
    /**
     * Count of sendSnapshots passes in a row that got no next controller request; reset to zero
     * whenever one arrives.
     */
    private int consecutiveFailures = 0;

    /**
     * Creates both queues empty and both size counters at zero; the collaborators are stored as
     * given and used by later calls without null checks.
     */
    public SnapshotDispatcher(IConfigurationChannel configChannel, SnapshotRecorder snapshotPrinter,
                              AgentRuntime controllerRequestFactory,
                              SnapshotReporter transactionFilter, SnapshotRequestQueue pendingSegmentSource,
                              TransactionMonitor transactionMonitor) {
        int flowState = AgentFlags.flowState;
        this.requestSizeCounter = new ConfigurationChangeEvent(0);
        this.requestSegmentQueue = new ArrayBlockingQueue<RequestSegmentData>(REQUEST_QUEUE_CAPACITY);
        this.processSizeCounter = new ConfigurationChangeEvent(0);
        this.processSnapshotQueue = new ArrayBlockingQueue<ProcessSnapshotData>(PROCESS_QUEUE_CAPACITY);
        this.configChannel = configChannel;
        this.snapshotPrinter = snapshotPrinter;
        this.controllerRequestFactory = controllerRequestFactory;
        this.transactionFilter = transactionFilter;
        this.pendingSegmentSource = pendingSegmentSource;
        this.transactionMonitor = transactionMonitor;
        if (AgentFlags.flowSeed != 0) {
            flowState++;
            AgentFlags.flowState = flowState;
        }
    }

    /**
     * Builds a RequestSegmentData from the specified snapshot request, and submits it for queuing and reporting.
     *
     * @param snapshotRequest snapshot request
     * @return true if the segment has successfuly been passed on to the reporting step, false otherwise
     */
    public boolean submitRequest(SnapshotRequest snapshotRequest) {
        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[13] + snapshotRequest.getDeepDivePolicy() + encodedStrings[19] + encodedStrings[12] + snapshotRequest.getTransactionName() +
                    encodedStrings[19] + encodedStrings[17] + snapshotRequest.getRequestKey() + "");
        }
        // Discarded requests are rejected before the memory check, so they never reach
        // buildSegment.
        if (snapshotRequest.isDiscarded()) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[21] + snapshotRequest);
            }
            return false;
        }

        // Refuses new segments once the request byte counter is over requestSegmentLimitKb * 1024.
        // The counter only drops through a negative adjustRequestSize delta or resetCounters, so
        // submissions stay refused until one of those happens.
        if (isOverMemoryLimit()) {
            logger.info(encodedStrings[16] + SnapshotManager2.requestSegmentLimitKb + encodedStrings[14] +
                    encodedStrings[18]);
            return false;
        }

        try {
            // A null result means the request was invalid or the segment was handed to
            // pendingSegmentSource to be held; either way it is not placed on this queue and the
            // method returns false.
            RequestSegmentData requestSegment = buildSegment(snapshotRequest, transactionFilter);
            if (requestSegment == null) {
                return false;
            }

            // offer does not block: with 500 segments already waiting it returns false at once.
            boolean isSuccess = requestSegmentQueue.offer(requestSegment);
            if (!isSuccess) {
                // queue is full, the segment is dropped
                logger.warn(encodedStrings[15]);
            }
            // The debug event is emitted even when the offer failed, so listeners also see
            // segments that were dropped because the queue was full.
            emitDebugEvent(requestSegment, transactionMonitor);
            return isSuccess;
        } catch (Throwable t) {
            // unexpected error
            logger.error(encodedStrings[20], t);
            return false;
        }
    }

    /**
     * Places the specified {@link RequestSegmentData} onto the request segment transmit queue.
     * If the queue is full, a warning is logged and the segment is lost.
     *
     * @param requestSegment request segment data
     */
    public void queueSegment(RequestSegmentData requestSegment) {
        // Same as tryQueueSegment, but logs a warning when the 500-slot queue is full; the segment
        // is then lost and the caller is not told.
        boolean wasEnqueued = requestSegmentQueue.offer(requestSegment);
        if (!wasEnqueued) {
            logger.warn(encodedStrings[25]);
        }
    }

    /**
     * Places the specified {@link ProcessSnapshotData} onto the process snapshot transmit queue.
     * If the queue is full, the snapshot is lost.
     *
     * @param snapshot process snapshot data
     */
    public void queueProcessSnapshot(ProcessSnapshotData snapshot) {
        // Size accounting comes first and runs even if the offer below fails, so a dropped
        // snapshot still counts toward processSizeCounter.
        try {
            sendCallGraph(snapshot);
            sendAllocationGraph(snapshot);
        } catch (IOException e) {
            // A sizing failure is only logged; the snapshot is still queued.
            logger.error(encodedStrings[23], e);
        }

        // Non-blocking: with 100 snapshots already waiting, this one is discarded.
        boolean wasEnqueued = processSnapshotQueue.offer(snapshot);
        if (!wasEnqueued) {
            logger.warn(encodedStrings[22]);
        }
    }

    /**
     * Clears all the queued request segments and process snapshots.
     */
    public void clearQueues() {
        // The byte counters are left as they are; resetCounters is the separate step that zeroes
        // them.
        requestSegmentQueue.clear();
        processSnapshotQueue.clear();
    }

    public void resetCounters() {
        // Zeroes both byte estimates. clearQueues does not do this, so a caller that empties the
        // queues must call both methods to keep the counters in step with the contents.
        requestSizeCounter.set(0);
        processSizeCounter.set(0);
    }

    /**
     * Collects request segments from all sources and sends them to the controller.
     * <p/>
     * All exceptions are trapped, logged and *ignored*.
     */
    @Override
    public void run() {

        // Read once so both debug messages at the end of the pass agree even if the log level
        // changes mid-pass.
        boolean debugEnabled = logger.isDebugEnabled();

        try {
            // Before initialization nothing is drained, so segments keep waiting in the queue, up
            // to its 500 capacity.
            if (!configChannel.isInitializedAndAgentEnabled()) {
                return;
            }

            // merge both sources of segments
            List<RequestSegmentData> allSegments = new ArrayList<RequestSegmentData>();
            // Held segments that pendingSegmentSource reports ready go first in the list, followed
            // by the newly queued ones.
            allSegments.addAll(pendingSegmentSource.drainReady());
            // drainTo moves every waiting element into the list; elements offered after this call
            // wait for the next pass.
            requestSegmentQueue.drainTo(allSegments);

            List<ProcessSnapshotData> allProcessSnapshots = new ArrayList<ProcessSnapshotData>();
            processSnapshotQueue.drainTo(allProcessSnapshots);

            // An empty pass sends no controller request at all.
            if (allSegments.isEmpty() && allProcessSnapshots.isEmpty()) {
                return;
            }

            // This check follows the drains, so when the dispatcher is disabled the drained
            // segments and snapshots are discarded rather than kept for later.
            if (!enabled) {
                if (debugEnabled) {
                    logger.debug(encodedStrings[36]);
                }
                return;
            }

            // send both segments and process snapshots
            sendSnapshots(allSegments, allProcessSnapshots, controllerRequestFactory);

            // Process snapshots alone need no exit-call report, so a pass with only process
            // snapshots ends here.
            if (allSegments.isEmpty()) {
                return;
            }

            // Runs whatever the controller replied, since sendSnapshots reports its failures only
            // through the log.
            reportExitCalls(allSegments);

            if (debugEnabled) {
                logger.debug(encodedStrings[32]
                        + allSegments.size() + encodedStrings[34] + requestSizeCounter + encodedStrings[33]);
                logger.debug(encodedStrings[32]
                        + allProcessSnapshots.size() + encodedStrings[37] + processSizeCounter + encodedStrings[33]);
            }
        } catch (Throwable t) {
            // Catches every Throwable so one failed pass does not stop later runs.
            logger.warn(encodedStrings[35], t);
        }
    }

    /**
     * Builds one controller request carrying all drained segments and process snapshots, sends it,
     * and reads the next controller request out of the response. An error or aborted response
     * returns early without touching consecutiveFailures.
     */
    private void sendSnapshots(List<RequestSegmentData> fetchedSegmentDataList, List<ProcessSnapshotData> allProcessSnapshots,
                               AgentRuntime controllerRequestFactory) {
        try {
            Log4jAdapter configurationLogger = new Log4jAdapter(logger);

            // Host, port and machine id are read from configChannel on each pass, so a changed
            // controller address is used by the next send.
            SnapshotControllerRequest controllerRequest =
                    controllerRequestFactory.createSnapshotRequest(configChannel.getControllerHost(),
                            configChannel.getControllerPort(),
                            configChannel.getMachineID(),
                            configurationLogger);
            controllerRequest.setNodeId(configChannel.getNodeIDString());
            controllerRequest
                    .setRequestSegments(fetchedSegmentDataList);
            controllerRequest.setProcessSnapshots(allProcessSnapshots);
            // Logged before sending, so the debug output shows what was attempted even if the send
            // fails.
            logSegments(fetchedSegmentDataList);

            // Any exception thrown by send is caught by the outer handler and logged as a warning.
            ControllerResponse controllerResponse = controllerRequest.send();
            if (controllerResponse.isError() || controllerResponse.isAborted()) {
                logger.error(encodedStrings[9] + controllerResponse.getErrorMessage());
                return;
            }

            try {
                // This has the next controller request
                SnapshotControllerRequest nextControllerRequest = controllerRequestFactory.readNextRequest(controllerResponse,
                        configurationLogger);
                // A non-null next request counts as contact with the controller and clears the
                // failure streak.
                if (nextControllerRequest != null) {

                    consecutiveFailures = 0;

                    if (nextControllerRequest.isConfigChanged()) {
                        // Logs the differences between the request just sent and the next one when
                        // the controller reports a configuration change.
                        ConfigChangeLogger.logChange(encodedStrings[5], controllerRequest, nextControllerRequest);
                    }

                    // An unsuccessful status on a received request is only logged; the streak was
                    // already cleared above.
                    if (!nextControllerRequest.isSuccess()) {
                        logger.warn(encodedStrings[6] + nextControllerRequest.getStatus());
                    }

                    // Without debug logging, the method ends here after a next request has been
                    // received.
                    if (logger.isDebugEnabled()) {
                        logger.debug(encodedStrings[11] + nextControllerRequest.getStatus());
                        if (AgentFlags.flowState == 0) {
                            return;
                        }
                    } else {
                        return;
                    }
                }

                // no next controller request was received
                if (consecutiveFailures++ < MAX_FAILURES) {
                    // The comparison uses the count before the increment. With MAX_FAILURES at 5,
                    // passes that see counts 0 to 4 warn; the sixth missing reply sees 5, stays
                    // silent, and the count still grows to 6.
                    logger.warn(encodedStrings[10]);
                }

            } catch (RestException e) {
                // A response that cannot be read as a next request is logged and leaves
                // consecutiveFailures unchanged.
                logger.error(encodedStrings[7] + e);
            }

        } catch (Exception e) {
            // No one shall propagate
            logger.warn(encodedStrings[8], e);
        }
    }

    /**
     * Flattens the segments into one argument array for TransactionStatsReporter. Slot 0 holds a
     * fixed label from the string table, then each segment adds its request GUID followed by its
     * exit-call array. For 3 segments the array has 3 * 2 + 1 = 7 slots.
     */
    private void reportExitCalls(List<RequestSegmentData> allSegments) {
        Object[] args = new Object[allSegments.size() * 2 + 1];
        args[0] = encodedStrings[24];

        boolean hasExitCalls = false;
        int i = 1;
        for (RequestSegmentData segment : allSegments) {
            args[i++] = segment.getRequestGUID();
            args[i++] = segment.getSnapshotExitCalls();

            // Segments with null or empty exit calls still take their two slots; the array is
            // enqueued only if at least one segment has a non-empty exit-call array.
            if (segment.getSnapshotExitCalls() != null && segment.getSnapshotExitCalls().length > 0) {
                hasExitCalls = true;
            }

            if (AgentFlags.flowState != 0) {
                break;
            }
        }

        if (hasExitCalls) {
            TransactionStatsReporter.enqueue(args);
        }
    }

    /**
     * Non-blocking offer that returns the outcome instead of logging, leaving the caller to handle
     * a full queue.
     */
    public boolean tryQueueSegment(RequestSegmentData requestSegmentData) {
        return requestSegmentQueue.offer(requestSegmentData);
    }

    public int getRequestSize() {
        return requestSizeCounter.get();
    }

    /**
     * Adds the delta to the request byte counter; populateCallGraph calls this for each segment
     * that carries a call graph.
     */
    public int adjustRequestSize(int deltaBytes) {
        return requestSizeCounter.add(deltaBytes);
    }

    /**
     * Adds the delta to the process byte counter, as used by sendCallGraph and
     * sendAllocationGraph.
     */
    public int adjustProcessSize(int deltaBytes) {
        return processSizeCounter.add(deltaBytes);
    }

    /**
     * Constructs a {@link RequestSegmentData} from the supplied {@link SnapshotRequest} object.
     * <p/>
     * Before the segment is returned, it is checked against the {@link SnapshotReporter}.
     *
     * @param snapshotRequest snapshot request
     * @param transactionFilter snapshot reporter
     * @return request segment data or <code>null</code> if invalid or held back
     * @throws IOException if populating the segment fails
     */
    public RequestSegmentData buildSegment(SnapshotRequest snapshotRequest, SnapshotReporter transactionFilter) throws IOException {
        // The id is captured before any population, so the later assertion can check it against
        // the record's transaction.
        long localTransactionId = snapshotRequest.getBusinessTransactionId();
        SnapshotRecord snapshotRecord = snapshotRequest.getSnapshotRecord();
        // Without a snapshot record there is nothing to build; outside dev mode the missing record
        // is logged as a warning.
        if (null == snapshotRecord) {
            if (AgentKernel.getInstance().isDevMode()) {
                logger.debug(encodedStrings[29]);
                if (AgentFlags.flowState == 0) {
                    return null;
                }
            }
            logger.warn(encodedStrings[29]);
            return null;
        }

        // Ids of zero or below yield no segment.
        if (localTransactionId <= 0) {
            return null;
        }

        RequestSegmentData requestSegmentData = new RequestSegmentData();

        ServiceEndPointSet endPointCollector = snapshotRecord.getServiceEndPoints();
        // Service endpoint ids are set only for a non-empty set; otherwise the field is left
        // unset.
        if (null != endPointCollector && endPointCollector.size() > 0) {
            requestSegmentData.setServiceEndPointIds(endPointCollector.getIds());
        }

        requestSegmentData.setApplicationComponentNodeId(configChannel.getNodeID());
        requestSegmentData.setBusinessTransactionId(localTransactionId);

        // The reporter fills its part first, then populateSegment adds the timing, call chain,
        // exit calls and call graph. populateSegment also adds the call graph's size to the
        // request byte counter, so that size is counted even for segments that are later held.
        transactionFilter.populateSegmentData(requestSegmentData, snapshotRecord);
        populateSegment(requestSegmentData, snapshotRequest, configChannel.getSkewHandler());

        // Checked only when the JVM runs with assertions enabled.
        assert (snapshotRecord.getTransaction().getId() == localTransactionId);

        RequestUserExperience requestUserExperience = snapshotRecord.getUserExperience();
        requestSegmentData.setUserExperience(ConstantKeys.enumName(requestUserExperience, requestUserExperience));


        // A held segment goes to pendingSegmentSource with the record's error details and the
        // transaction name, and null is returned so submitRequest does not queue it as well; run
        // later picks it up through drainReady. Dev mode never holds segments.
        if (transactionFilter.shouldHold(requestSegmentData, snapshotRecord, transactionMonitor)
                && !AgentKernel.getInstance().isDevMode()) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[31]
                        + requestSegmentData.getRequestGUID() + encodedStrings[30]);
            }
            pendingSegmentSource.enqueue(requestSegmentData, snapshotRecord.getErrorDetails(), snapshotRequest.getTransactionName());
            return null;
        }

        // The summary is built only for segments sent now; held segments reach
        // pendingSegmentSource without this step.
        appendSummary(requestSegmentData, snapshotRequest.getTransactionName());

        if (logger.isDebugEnabled()) {
            // Size recording is a cost paid only when debug logging is on.
            snapshotPrinter.recordSize(requestSegmentData, true);
        }

        return requestSegmentData;
    }

    /**
     * Populates the specified segment with portions of information from the snapshot request.
     *
     * @param segment request segment data
     * @param snapshotRequest snapshot request
     * @param timeConversion time conversion converter
     * @throws IOException if populating the call graph fails
     */
    private void populateSegment(RequestSegmentData segment, SnapshotRequest snapshotRequest, SkewHandler timeConversion) throws IOException {
        segment.setTimeTakenInMilliSecs(snapshotRequest.getTimeTakenInMillis());
        segment.setSnapshotExitSequence(snapshotRequest.getSnapshotExitSequence());

        // Log messages are copied only when the count is above zero; otherwise the segment keeps
        // its default.
        if (snapshotRequest.getLogMessageCount() > 0) {
            segment.setLogMessages(snapshotRequest.getLogMessages());
        }

        // The request's start time goes through the SkewHandler before it is stored as the server
        // start time.
        segment.setServerStartTime(timeConversion.toServerTime(snapshotRequest.getStartTime()));

        // populateExitCalls must run before the truncation check below, because it sets the
        // truncation flag and message from the exit-call summary and would overwrite any value set
        // earlier.
        populateCallChain(segment, snapshotRequest.getCallChain());
        populateExitCalls(segment, snapshotRequest.getExitCallSummary());
        populateCallGraph(segment, snapshotRequest);

        // the request itself may also report truncated exit calls
        if (snapshotRequest.isExitCallsTruncated() && !segment.isExitCallsDataTruncated()) {
            // The request-level flag adds truncation only when the summary did not already report
            // it, so the summary's own message wins when both apply.
            segment.setExitCallsDataTruncated(true);
            segment.setExitCallsDataTruncationMessage(encodedStrings[28]);
        }

        NameValuePair[] nameValuePairs = NameValuePair.convertMap(snapshotRequest.getTransactionProperties());
        segment.setTransactionProperties(nameValuePairs);

        segment.setEndToEndLatency(snapshotRequest.getEndToEndLatency());
        segment.setEndToEndUserExperience(snapshotRequest.getEndToEndUserExperience());
    }

    /**
     * Returns a new array holding only the valid exit calls, in their original order. Each invalid
     * call is also removed from the call element it belongs to, if any, so the call graph does not
     * keep it. The input must not be null.
     */
    private SnapshotExitCall[] filterValidExitCalls(SnapshotExitCall[] exitCalls) {
        ArrayList<SnapshotExitCall> validCalls = new ArrayList<SnapshotExitCall>(exitCalls.length);
        for (int i = 0; i < exitCalls.length; i++) {
            SnapshotExitCall exitCall = exitCalls[i];
            if (exitCall.isValid()) {
                validCalls.add(exitCall);
                if (AgentFlags.flowState == 0) {
                    continue;
                }
            }
            // invalid calls are detached from their call element
            if (exitCall.getCallElement() != null) {
                exitCall.getCallElement().removeExitCall(exitCall, loggerWrapper);
            }
            if (AgentFlags.flowState != 0) {
                break;
            }
        }
        return validCalls.toArray(new SnapshotExitCall[validCalls.size()]);
    }

    /**
     * Populates the exit call data
     *
     * @param segment request segment data
     * @param exitCallSummary exit call summary
     */
    private void populateExitCalls(RequestSegmentData segment, SnapshotExitCallSummary exitCallSummary) {
        // exitCallSummary must not be null; a null exit-call array becomes the shared
        // EMPTY_EXIT_CALLS rather than null.
        SnapshotExitCall[] exitCalls = exitCallSummary.getExitCalls();
        if (exitCalls == null) {
            segment.setSnapshotExitCalls(EMPTY_EXIT_CALLS);
        } else {
            segment.setSnapshotExitCalls(filterValidExitCalls(exitCalls));
        }
        // The truncation flag and message always come from the summary here, replacing whatever
        // the segment held before.
        segment.setExitCallsDataTruncated(exitCallSummary.isTruncated());
        segment.setExitCallsDataTruncationMessage(exitCallSummary.getTruncationMessage());
    }

    private void populateCallChain(RequestSegmentData segment, List<ExitPointEntry> callChainSummary) {
        // An empty chain marks the segment as first in chain and leaves its call chain unset; a
        // non-empty chain leaves the first-in-chain flag untouched. The list must not be null.
        if (callChainSummary.isEmpty()) {
            segment.setFirstInChain(true);
            if (AgentFlags.flowState == 0) {
                return;
            }
        }
        segment.setCallChain(ExitCallProperties.buildExitCallData(callChainSummary));
    }

    /**
     * Everything except the final applyToSegment call depends on a call graph being present;
     * without one the segment has no deep-dive data and adds nothing to the request byte counter.
     */
    private void populateCallGraph(RequestSegmentData segment, SnapshotRequest snapshotRequest) throws IOException {
        CallGraph callGraph = snapshotRequest.getCallGraph();
        if (null != callGraph) {
            TransactionSnapshotData snapshotData = new TransactionSnapshotData();
            snapshotData.setCallGraph(callGraph);

            // Wait and block totals come from the graph root only, so they stay unset when the
            // graph has no root.
            if (callGraph.getRoot() != null) {
                segment.setTotalWaitTime(callGraph.getRoot().getWaitTime());
                segment.setTotalBlockTime(callGraph.getRoot().getBlockTime());
            }

            segment.setSnapshotData(snapshotData);
            segment.setHasDeepDiveData(true);

            segment.setDeepDivePolicy(snapshotRequest.getDeepDivePolicy());
            segment.setDelayedDeepDive(snapshotRequest.isDelayedDeepDive());
            segment.setDelayedDeepDiveOffSet(snapshotRequest.getDelayedDeepDiveOffset());
            // account for the size of the call graph
            adjustRequestSize(BytesMessageImpl.sizeOfSegment(segment));

            // Crossing the limit here is only logged; the segment is still built, and the next
            // submitRequest is refused by its own check.
            if (isOverMemoryLimit()) {
                logger.info(encodedStrings[16] + SnapshotManager2.requestSegmentLimitKb +
                        encodedStrings[3]);
            }

            segment.setDiagnosticSessionGUID(snapshotRequest.getDiagnosticSessionGUID());
        }
        // Runs for every segment, with or without a call graph.
        KernelServiceLocator.getInstance().applyToSegment(segment, snapshotRequest);
    }

    private void sendCallGraph(ProcessSnapshotData snapshot) throws IOException {
        // getSnapshotData must not be null, since it is dereferenced before the call-graph check;
        // only a present call graph is added to the process byte counter.
        if (null != snapshot.getSnapshotData().getCallGraph()) {
            // account for the size of the call graph
            adjustProcessSize(BytesMessageImpl.sizeOfCallGraph(snapshot));
            // Logging only; queueProcessSnapshot still queues the snapshot.
            if (isOverMemoryLimit()) {
                logger.info(encodedStrings[4]
                        + SnapshotManager2.processSnapshotLimitKb + encodedStrings[3]);
            }
        }
    }

    private void sendAllocationGraph(ProcessSnapshotData snapshot) throws IOException {
        // getAllocationData is dereferenced unconditionally; as with call graphs, only a present
        // allocation graph is sized and counted.
        if (null != snapshot.getAllocationData().getAllocationGraph()) {
            // account for the size of the allocation graph
            adjustProcessSize(BytesMessageImpl.sizeOfAllocationGraph(snapshot));
            if (isOverMemoryLimit()) {
                logger.info(encodedStrings[4]
                        + SnapshotManager2.processSnapshotLimitKb + encodedStrings[3]);
            }
        }
    }

    public boolean isOverMemoryLimit() {
        // Scales the kilobyte limit by 1024 to compare it with bytes. With a 500 KB limit the
        // threshold is 512000, and only a counter above it, 512001 or more, counts as over.
        return requestSizeCounter.get() > (SnapshotManager2.requestSegmentLimitKb * 1024);
    }

    public void setEnabled(boolean enabled) {
        // Read by the next run pass; queued data is not touched by this call.
        this.enabled = enabled;
    }

    private void logSegments(List<RequestSegmentData> allSegments) {
        boolean debugEnabled = logger.isDebugEnabled();
        // Each segment's toString can be large, so the loop is skipped unless debug logging is on.
        if (!debugEnabled) {
            // no need to iterate collection if the debug is off
            return;
        }

        for (RequestSegmentData segment : allSegments) {
            logger.debug(segment.toString());
            if (AgentFlags.flowState != 0) {
                break;
            }
        }
    }

    /**
     * Appends truncated log messages to summary of the supplied request segment.
     *
     * @param toSegment request segment data
     * @param transactionName transaction name
     */
    public static void appendSummary(RequestSegmentData toSegment, String transactionName) {
        // A null or empty summary is replaced by the transaction name, which becomes the prefix
        // that log message text is joined to below.
        if (StringUtils.isNullOrEmpty(toSegment.getSummary())) {
            // use transaction name as the request summary
            toSegment.setSummary(transactionName);
        }

        // append log message to summary
        NameValuePair[] logMessages = toSegment.getLogMessages();
        // With no log messages array, the summary stays as set above.
        if (logMessages != null) {
            // Log message values are concatenated until the text first exceeds 256 characters;
            // then the marker from the string table is appended and the loop stops. The result can
            // therefore run past 256 by the last message and the marker: for values of 200 and 100
            // characters, the first leaves 200, the second brings it to 300, and the marker
            // follows.
            StringBuilder tempSummary = new StringBuilder(256);
            for (NameValuePair logMessage : logMessages) {
                tempSummary.append(logMessage.getValue());
                if (tempSummary.length() > 256) {
                    tempSummary.append(encodedStrings[27]);
                    break;
                }
                if (AgentFlags.flowState != 0) {
                    break;
                }
            }

            // we're joining trans name + log messages with a separator
            StringBuilder summary = new StringBuilder(300);
            String existingSummary = toSegment.getSummary();
            // Trimming decides only the join: the separator is added just when both the existing
            // summary and the log text are non-empty, so a summary with no log text gets no
            // trailing separator.
            if (existingSummary != null) {
                existingSummary = existingSummary.trim();
            }
            String tempSummaryAsString = tempSummary.toString().trim();
            summary.append(existingSummary);
            if (!StringUtils.isNullOrEmpty(existingSummary)
                        && tempSummaryAsString.length() > 0) {
                summary.append(encodedStrings[26]);
            }
            summary.append(tempSummary);
            toSegment.setSummary(summary.toString());
        }
    }

    public void emitDebugEvent(RequestSegmentData requestSegmentData, TransactionMonitor transactionMonitor) {
        // All work is skipped unless a snapshot listener is registered.
        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {
                // When the registry has no context for the segment's id, the event carries a bare
                // BusinessTransaction with only that id set.
                TransactionContext transactionContext = transactionMonitor.getBusinessTransactionRegistry().getTransactionById(requestSegmentData.getBusinessTransactionId());
                // fallback BT carrying only the id, used when no context is registered
                BusinessTransaction bt = new BusinessTransaction();
                bt.setId(requestSegmentData.getBusinessTransactionId());

                String guid = requestSegmentData.getRequestGUID();
                // The event type is one of two table entries, chosen by whether the segment is
                // first in its call chain.
                String type = requestSegmentData.isFirstInChain() ? encodedStrings[2] : encodedStrings[0];
                String diagsessionGUID = requestSegmentData.getDiagnosticSessionGUID();

                AgentDebugSnapshotEvent event = new AgentDebugSnapshotEvent(encodedStrings[1], requestSegmentData, type, guid, diagsessionGUID, transactionContext != null ? transactionContext.toBusinessTransaction() : bt
                        , requestSegmentData.getDeepDivePolicy());
                AgentDebugEventSender.getInstance().onEvent(event);
            } catch (Throwable t) {
                // Failures while building or sending the event are logged and swallowed, so
                // submitRequest's result never depends on debug listeners.
                logger.error(t.toString(), t);
            }

        }
    }

    @Override
    public CleanupHook createTask() {
        // Each call creates a new EUMContext around this dispatcher.
        return new EUMContext(this);
    }

    /**
     * Message table used by the log calls; each entry is built by xorDecode at class
     * initialization, and code refers to entries only by index.
     */
    private static final String[] encodedStrings = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    static {
        // Static initializers run in textual order, so this block runs after the encodedStrings
        // array is built.
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    /**
     * Converts a word to a char array. A one-character word also has its char XORed with 0xB here,
     * before xorDecode applies its own key, so in that case index 0 is combined with both 0xB and
     * 0x3D.
     */
    private static char[] toXorChars(String word) {
        char[] chars = word.toCharArray();
        if (chars.length == 1) chars[0] ^= 0xB;
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5, cycling through the five
     * cases below. Index 7, for example, uses the key for 7 % 5 = 2, which is 0x52.
     */
    private static String xorDecode(char[] chars) {
        int i = 0;
        int len = chars.length;
        while (i < len) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 0x3D;
                    break;
                case 1:
                    key = 0x54;
                    break;
                case 2:
                    key = 0x52;
                    break;
                case 3:
                    key = 0x7B;
                    break;
                default:
                    key = 0xB;
            }
            chars[i] ^= key;
            ++i;
        }
        // intern returns the canonical instance, so equal table entries share one String object.
        return new String(chars).intern();
    }
}
