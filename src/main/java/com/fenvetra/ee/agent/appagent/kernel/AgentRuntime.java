package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.PiggyBackHandler;
import com.fenvetra.ee.rest.ControllerRequestException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.MetricRequest2;
import com.fenvetra.ee.rest.controller.request.NodeRegistration;
import com.fenvetra.ee.rest.controller.request.SnapshotControllerRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.RequestData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the agent's requests to the controller, each to its path under {@value #BASE_PATH},
 * and gets their answers.
 */
public final class AgentRuntime {
    public static final String BASE_PATH = "/controller/instance/";
    private static final AgentRuntime INSTANCE = new AgentRuntime();

    private final List<PiggyBackHandler> piggyBackHandlers = new CopyOnWriteArrayList<PiggyBackHandler>();

    private AgentRuntime() {
    }

    public static AgentRuntime getInstance() {
        return INSTANCE;
    }

    private static String path(String machineId, String what) {
        return BASE_PATH + (machineId == null || machineId.isEmpty() ? "" : machineId + "/") + what;
    }

    /** A request that uploads events for the node of the given machine. */
    public ControllerRequest createEventRequest(String host, int port, String machineId, AgentLogger log) {
        return new ControllerRequest(host, port, path(machineId, "events"), log);
    }

    /** The factory of the agent's requests: this runtime. */
    public static AgentRuntime getRequestFactory() {
        return INSTANCE;
    }

    /** A request that registers business transactions; the answer gives their ids. */
    public ControllerRequest createBTRegistrationRequest(String host, int port, String machineId, AgentLogger log) {
        return new ControllerRequest(host, port, path(machineId, "btregistration"), log);
    }

    /** A request that registers diagnostic data (errors, stack traces...); the answer gives their ids. */
    public ControllerRequest createDiagnosticRegistrationRequest(String host, int port, String machineId, AgentLogger log) {
        return new ControllerRequest(host, port, path(machineId, "diagnosticregistration"), log);
    }

    /** A request that uploads the node's top exit-call statistics of a five-minute period. */
    public ControllerRequest createTopSummaryStatsRequest(String host, int port, String machineId, AgentLogger log) {
        return new ControllerRequest(host, port, path(machineId, "topsummarystats"), log);
    }

    public ControllerRequest parseBTRegistrationResponse(ControllerResponse response, AgentLogger log)
            throws ControllerRequestException {
        return ControllerRequest.readAnswer(response, log);
    }

    /** A request that registers the node's metrics. */
    public MetricRequest2 createRegistrationRequest(String host, int port, String machineId, AgentLogger log) {
        return new MetricRequest2(host, port, path(machineId, "metricregistration"), log);
    }

    /** Reads the answer to a metric registration from the answer's text. */
    public MetricRequest2 parseRegistrationResponse(String body, AgentLogger log) throws ControllerRequestException {
        return MetricRequest2.parse(body, log);
    }

    /** A request that uploads the node's metric values. */
    public MetricRequest2 createMetricRequest(String host, int port, String machineId, AgentLogger log) {
        return new MetricRequest2(host, port, path(machineId, "metrics"), log);
    }

    public MetricRequest2 parseMetricResponse(ControllerResponse response, AgentLogger log)
            throws ControllerRequestException {
        return MetricRequest2.read(ControllerRequest.readAnswer(response, log), log);
    }

    /** A request that uploads transaction snapshots. */
    public SnapshotControllerRequest createSnapshotRequest(String host, int port, String machineId, AgentLogger log) {
        return new SnapshotControllerRequest(host, port, path(machineId, "snapshots"), log);
    }

    /** Reads the controller's answer to a snapshot upload. */
    public SnapshotControllerRequest readNextRequest(ControllerResponse response, AgentLogger log)
            throws ControllerRequestException {
        return SnapshotControllerRequest.read(ControllerRequest.readAnswer(response, log), log);
    }

    /** A request that registers a node; the answer gives its ids. */
    public NodeRegistration createRegisterNodeRequest(String host, int port, String machineId, AgentLogger log) {
        return new NodeRegistration(host, port, path(machineId, "register"), log);
    }

    public NodeRegistration parseRegisterNodeResponse(ControllerResponse response, AgentLogger log)
            throws ControllerRequestException {
        return NodeRegistration.read(ControllerRequest.readAnswer(response, log), log);
    }

    /** A request that only checks that the controller answers. */
    public ControllerRequest createConnectivityRequest(String host, int port, String machineId, String nodeId,
                                                       AgentLogger log) {
        ControllerRequest request = new ControllerRequest(host, port, path(machineId, "ping"), log);
        request.setNodeId(nodeId);
        return request;
    }

    /** Sends the request if it was not sent yet and returns the controller's answer. */
    public ControllerRequest executeRequest(ControllerRequest request, AgentLogger log) throws ControllerRequestException {
        return request.readResponse(log);
    }

    /** Sends a built request and returns the controller's answer. */
    public ControllerRequest execute(RequestData data, AgentLogger log) throws ControllerRequestException {
        return executeRequest((ControllerRequest) data.getRequest(), log);
    }

    /** Registers a handler of the transient sessions that the controller piggy-backs on its answers. */
    public void addPiggyBackHandler(PiggyBackHandler handler) {
        piggyBackHandlers.add(handler);
    }

    /** Hands the sessions piggy-backed on an answer to the registered handlers. */
    public void dispatchPiggyBack(ControllerRequest answer) {
        for (PiggyBackHandler handler : piggyBackHandlers) {
            handler.dispatchTransientOperations(answer.getPiggyBack());
        }
    }
}
