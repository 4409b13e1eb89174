/*
 * Builds the agent's snapshot upload as controller-request arguments and reads the controller's
 * answer. The two setters add one argument per list item, each a flat map of text fields, and send
 * returns the base class's getResponseStatus. read copies an answer's parameters into a fresh
 * instance, whose getters interpret ERROR, STATUS and CONFIG_CHANGED.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The agent's upload of transaction snapshots: each request segment and each process snapshot is
 * an argument. The answer tells whether the node's configuration changed.
 */
public class SnapshotControllerRequest extends ControllerRequest {
    /**
     * Argument names of the two kinds of uploaded item; STATUS names the answer parameter that
     * getStatus falls back to.
     */
    public static final String SEGMENT = "requestSegment";
    public static final String PROCESS_SNAPSHOT = "processSnapshot";
    public static final String STATUS = "status";

    public SnapshotControllerRequest(String host, int port, String path, AgentLogger logger) {
        super(host, port, path, logger);
    }

    private SnapshotControllerRequest(AgentLogger logger) {
        super(logger);
    }

    /** Reads the answer to a snapshot upload. */
    public static SnapshotControllerRequest read(ControllerRequest answer, AgentLogger logger) {
        SnapshotControllerRequest response = new SnapshotControllerRequest(logger);
        // Copies the answer's parameters so that the status getters read them from this instance.
        response.getParameters().putAll(answer.getParameters());
        return response;
    }

    public void setRequestSegments(List<RequestSegmentData> segments) {
        for (RequestSegmentData segment : segments) {
            // A LinkedHashMap keeps the fields in the order they are put below.
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("requestGUID", segment.getRequestGUID());
            params.put("businessTransactionId", String.valueOf(segment.getBusinessTransactionId()));
            params.put("summary", segment.getSummary());
            params.put("deepDivePolicy", segment.getDeepDivePolicy());
            params.put("diagnosticSessionGUID", segment.getDiagnosticSessionGUID());
            params.put("firstInChain", String.valueOf(segment.isFirstInChain()));
            // Only the number of exit calls is sent: a null array counts as 0, and three calls
            // give "3".
            params.put("exitCalls", String.valueOf(segment.getSnapshotExitCalls() == null ? 0 : segment.getSnapshotExitCalls().length));
            params.put("totalWaitTime", String.valueOf(segment.getTotalWaitTime()));
            params.put("totalBlockTime", String.valueOf(segment.getTotalBlockTime()));
            // The callGraph field is left out when there is no snapshot data or no root element.
            if (segment.getSnapshotData() != null && segment.getSnapshotData().getCallGraph().getRoot() != null) {
                params.put("callGraph", describe(segment.getSnapshotData().getCallGraph().getRoot()));
            }
            // One SEGMENT argument per segment; an empty list adds nothing.
            addArgument(SEGMENT, params);
        }
    }

    /** A call graph as text: each element as class.method, its time and its exit calls, then its children in brackets. */
    static String describe(CallElement element) {
        // Recursive and depth-first: a root A.run of 12 ms with one exit call and children B.x 5
        // ms and C.y 2 ms gives "A.run 12ms exitCalls=1 [B.x 5ms, C.y 2ms]".
        StringBuilder text = new StringBuilder(element.getClassName()).append('.').append(element.getMethodName())
                .append(' ').append(element.getTimeSpentInMilliSec()).append("ms");
        if (element.getExitCalls() != null) {
            text.append(" exitCalls=").append(element.getExitCalls().length);
        }
        CallElement[] children = element.getChildren();
        for (int i = 0; i < children.length; i++) {
            // The first child opens the bracket and the last closes it, so a single child gets
            // both and a leaf gets none.
            text.append(i == 0 ? " [" : ", ").append(describe(children[i])).append(i == children.length - 1 ? "]" : "");
        }
        return text.toString();
    }

    public void setProcessSnapshots(List<ProcessSnapshotData> snapshots) {
        for (ProcessSnapshotData snapshot : snapshots) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            // Only whether call graph and allocation data exist is sent, as "true" or "false", not
            // the data itself.
            params.put("callGraph", String.valueOf(snapshot.getSnapshotData() != null));
            params.put("allocationGraph", String.valueOf(snapshot.getAllocationData() != null));
            addArgument(PROCESS_SNAPSHOT, params);
        }
    }

    /** Sends the upload, once, and returns the status of the exchange. */
    public ControllerResponse send() {
        return getResponseStatus();
    }

    public boolean isConfigChanged() {
        // A missing parameter parses as false; only "true", in any case, gives true.
        return Boolean.parseBoolean(getParameter(CONFIG_CHANGED));
    }

    public boolean isSuccess() {
        // Success means the answer carries no ERROR parameter at all.
        return getParameter(ERROR) == null;
    }

    /** The controller's status of the upload: its error, or its own status word. */
    public String getStatus() {
        String error = getParameter(ERROR);
        // An error wins over the status word; with neither, the result is null.
        return error != null ? error : getParameter(STATUS);
    }
}
