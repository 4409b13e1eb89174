package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ControllerRequestException;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * The agent's upload of its metric values; the answer tells whether its configuration changed.
 */
public class MetricRequest2 extends ControllerRequest {

    public MetricRequest2(String host, int port, String path, AgentLogger logger) {
        super(host, port, path, logger);
    }

    private MetricRequest2(AgentLogger logger) {
        super(logger);
    }

    /** Reads the answer to a metric request. */
    public static MetricRequest2 read(ControllerRequest answer, AgentLogger logger) {
        MetricRequest2 response = new MetricRequest2(logger);
        response.setParameter(CONFIG_CHANGED, answer.getParameter(CONFIG_CHANGED));
        response.getArguments().addAll(answer.getArguments());
        return response;
    }

    /** Reads a metric registration's answer from the text of the controller's answer. */
    public static MetricRequest2 parse(String body, AgentLogger logger) throws ControllerRequestException {
        MetricRequest2 response = new MetricRequest2(logger);
        try {
            response.readDocument(XmlUtil.parse(body));
        } catch (Exception e) {
            throw new ControllerRequestException("Cannot read the controller's answer: " + body, e);
        }
        return response;
    }

    public boolean isConfigChanged() {
        return Boolean.parseBoolean(getParameter(CONFIG_CHANGED));
    }
}
