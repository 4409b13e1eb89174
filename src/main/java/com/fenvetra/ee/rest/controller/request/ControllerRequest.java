package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.jmx.MBeanExecuteOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanSetAttribute;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.events.AgentEvent;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.rest.RestRequestConfig;
import com.fenvetra.ee.rest.ControllerRequestException;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.RequestData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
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
    public static final String REQUEST_TIME = "requestTime";
    public static final String CONFIG_CHANGED = "configChanged";
    /** A transient session sent or fetched in the request's own data. */
    public static final String TRANSIENT_EVENT = "transientEvent";
    /** A transient session that the controller piggy-backs on any answer. */
    public static final String PIGGY_BACK = "piggyBack";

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

    /** Adds the business transactions to register, each as an argument. */
    public void setBusinessTransactions(List<BusinessTransaction> transactions) {
        for (BusinessTransaction bt : transactions) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("id", String.valueOf(bt.getId()));
            params.put("internalName", bt.getInternalName());
            params.put("componentId", String.valueOf(bt.getComponentId()));
            params.put("entryPointType", String.valueOf(bt.getEntryPointType()));
            addArgument("businessTransaction", params);
        }
    }

    public void setPerfSnapshotPeriods(long[] periods) {
        StringBuilder sb = new StringBuilder();
        for (long period : periods) {
            sb.append(sb.length() == 0 ? "" : ",").append(period);
        }
        setParameter("perfSnapshotPeriods", sb.toString());
    }

    /** Adds the backend calls that the agent could not resolve, each as an argument. */
    public void setUnresolvedBackendCalls(List<?> calls) {
        for (Object call : calls) {
            addArgument("unresolvedBackendCall", java.util.Collections.singletonMap(VALUE, String.valueOf(call)));
        }
    }

    public void setPendingBackendIds(Collection<?> ids) {
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        setParameter("pendingBackendIds", sb.toString());
    }

    /** @return whether the answer tells that the node's configuration changed */
    public boolean hasConfigChanges() {
        return Boolean.parseBoolean(getParameter(CONFIG_CHANGED));
    }

    public void setRequestTime(String time) {
        setParameter(REQUEST_TIME, time);
    }

    /** Adds the transient sessions, each with its results, to the request. */
    public void setEvents(List<TransientEventData> events) {
        for (TransientEventData event : events) {
            Map<String, String> params = describe(event);
            params.put("sessionId", String.valueOf(event.getSessionId()));
            params.put("opId", String.valueOf(event.getOpId()));
            params.put("sessionType", event.getSessionType());
            params.put("operation", event.getOperation());
            if (event.getExceptionMessage() != null) {
                params.put("exception", event.getExceptionMessage());
            }
            for (int i = 0; event.getData() != null && i < event.getData().length; i++) {
                params.put("result" + i, String.valueOf(event.getData()[i]));
            }
            addArgument(TRANSIENT_EVENT, params);
        }
    }

    /** @return the transient sessions that the answer carries in its own data */
    public List<AgentEvent> getEvents() {
        return new ArrayList<AgentEvent>(sessions(TRANSIENT_EVENT));
    }

    /** @return whether the answer carries piggy-backed sessions for the node */
    public boolean requiresProcessing() {
        return !sessions(PIGGY_BACK).isEmpty();
    }

    public ResponsePiggyBackObject getPiggyBack() {
        ResponsePiggyBackObject piggyBack = new ResponsePiggyBackObject();
        piggyBack.setTransientOperationSessions(new ArrayList<TransientEvent>(sessions(PIGGY_BACK)));
        return piggyBack;
    }

    private List<TransientEventData> sessions(String name) {
        List<TransientEventData> sessions = new ArrayList<TransientEventData>();
        for (RestRequestConfig argument : getArguments()) {
            if (name.equals(argument.getName())) {
                Map<String, String> p = argument.getParameters();
                TransientEventData session = new TransientEventData();
                session.setSessionId(Long.parseLong(p.get("sessionId")));
                session.setOpId(Long.parseLong(p.get("opId")));
                session.setSessionType(p.get("sessionType"));
                session.setOperation(p.get("operation"));
                session.setSummary(p.get("summary"));
                session.setNvpList(jmxParameters(p));
                sessions.add(session);
            }
        }
        return sessions;
    }

    /**
     * @return the parameters of a JMX session's operation, read from the session's own parameters: the MBean query
     * (domain, mbeanPattern), the attribute to set (objectName, attributeName, value) or the operation to invoke
     * (objectName, operationName, comma-separated params and signature); null for other operations
     */
    private static ITransientOperationParameters[] jmxParameters(Map<String, String> p) {
        String operation = p.get("operation");
        if ("QUERY_MBEANS".equals(operation)) {
            MBeanQuery query = new MBeanQuery();
            query.setDomain(p.get("domain"));
            query.setMbeanPattern(p.get("mbeanPattern"));
            return new ITransientOperationParameters[] {query};
        } else if ("SET_ATTRIBUTE".equals(operation)) {
            MBeanSetAttribute set = new MBeanSetAttribute();
            set.setObjectName(p.get("objectName"));
            set.setAttributeName(p.get("attributeName"));
            set.setValue(p.get("value"));
            return new ITransientOperationParameters[] {set};
        } else if ("EXECUTE_OPERATION".equals(operation)) {
            MBeanExecuteOperation execute = new MBeanExecuteOperation();
            execute.setObjectName(p.get("objectName"));
            execute.setOperationName(p.get("operationName"));
            execute.setParams(p.get("params") == null ? null : p.get("params").split(","));
            execute.setSignature(p.get("signature") == null ? null : p.get("signature").split(","));
            return new ITransientOperationParameters[] {execute};
        }
        return null;
    }

    public void setNodeId(String nodeId) {
        if (nodeId != null) {
            setParameter(NODE_ID, nodeId);
        }
    }

    /** @return the request ready to send, or the reason it cannot be sent: no controller to send it to */
    public RequestData build() {
        return uri == null || uri.contains("://null:")
                ? new RequestData(this, "No controller host for " + getClass().getSimpleName(), false)
                : new RequestData(this);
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
        return requiresProcessing();
    }

    public String getContent() {
        return toXml();
    }
}
