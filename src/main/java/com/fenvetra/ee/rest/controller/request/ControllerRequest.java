package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.ControllerRequestException;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request from the agent to the controller and, read from the controller's XML answer, the
 * answer: the agent adds its data and node id, sends it with {@link #getResponseStatus()} and
 * reads the answer with {@link #readResponse(AgentLogger)}.
 */
public class ControllerRequest extends QueueTransactionFactory implements RequestPayload {
    public static final String NODE_ID = "nodeId";
    public static final String EVENT = "event";
    public static final String ERROR = "error";

    private ControllerResponse status;

    public ControllerRequest(String host, int port, String path, AgentLogger logger) {
        super(host, port, path, logger);
    }

    ControllerRequest(AgentLogger logger) {
        super(logger);
    }

    /**
     * Adds data to the request: each event of a collection of events as an argument, the entries of a map as parameters.
     */
    public void setRequestData(Object data) {
        if (data instanceof Collection) {
            for (Object item : (Collection<?>) data) {
                if (item instanceof AgentEventData) {
                    addArgument(EVENT, describe((AgentEventData) item));
                }
            }
        } else if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                setParameter(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
    }

    private static Map<String, String> describe(AgentEventData event) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("timestamp", String.valueOf(event.getTimestamp()));
        params.put("severity", String.valueOf(event.getNotificationSeverity()));
        params.put("type", String.valueOf(event.getType()));
        params.put("summary", event.getSummary());
        if (event.getSubType() != null) {
            params.put("subType", event.getSubType());
        }
        if (event.getDetails() != null) {
            params.putAll(event.getDetails());
        }
        return params;
    }

    public void setNodeId(String nodeId) {
        if (nodeId != null) {
            setParameter(NODE_ID, nodeId);
        }
    }

    public ControllerResponse execute() {
        return getResponseStatus();
    }

    /**
     * Sends the request, once, and returns the status of the exchange.
     */
    public ControllerResponse getResponseStatus() {
        if (status == null) {
            status = createControllerResponse();
        }
        return status;
    }

    /**
     * @return the controller's answer to this request, read from the body of the exchange
     */
    public ControllerRequest readResponse(AgentLogger log) throws ControllerRequestException {
        return readAnswer(getResponseStatus(), log);
    }

    /**
     * @return the controller's answer read from the body of the exchange
     */
    public static ControllerRequest readAnswer(ControllerResponse response, AgentLogger log) throws ControllerRequestException {
        if (response.isFailed() || response.isCancelled()) {
            throw new ControllerRequestException(response.getMessage(), response.getError());
        }
        ControllerRequest answer = new ControllerRequest(log);
        answer.status = response;
        String body = response.getBody();
        if (body != null && !body.isEmpty()) {
            try {
                answer.readDocument(XmlUtil.parse(body));
            } catch (Exception e) {
                throw new ControllerRequestException("Cannot read the controller's answer: " + body, e);
            }
        }
        return answer;
    }

    public boolean isSuccessful() {
        return status != null && !status.isError() && !status.isFailed() && getParameter(ERROR) == null;
    }

    public String getErrorMessage() {
        String error = getParameter(ERROR);
        return error != null ? error : status == null ? null : status.getErrorMessage();
    }

    public boolean hasPiggyBack() {
        return !getArguments().isEmpty();
    }

    public String getContent() {
        return toXml();
    }
}
