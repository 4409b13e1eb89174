package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.RESTArgumentType;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The agent's poll of its configuration: it sends the timestamp of the node properties it has,
 * and the answer carries the newer ones, each as a {@value #NODE_PROPERTY} argument.
 */
public class RestRequest2 extends ControllerRequest {
    public static final String NODE_PROPERTIES_TIMESTAMP = "nodePropertiesTimestamp";
    public static final String NODE_PROPERTY = "nodeProperty";
    public static final String FULL_SYNC = "fullSync";
    public static final String INITIAL_REQUEST = "initialRequest";
    public static final String LAST_MODIFICATION_TIMESTAMP = "lastModificationTimestamp";

    private NodeProperties nodeProperties;
    private ApplicationConfiguration applicationConfiguration;
    private DataGathererConfigs dataGathererConfigs;
    private InfoPointGathererConfigs infoPointGathererConfigs;
    private CustomExitPointDefinitons customExitPoints;

    public RestRequest2(String host, int port, String path, AgentLogger logger) {
        super(host, port, path, logger);
    }

    private RestRequest2(AgentLogger logger) {
        super(logger);
    }

    /** Reads the answer to a poll. */
    public static RestRequest2 read(ControllerRequest answer, AgentLogger logger) {
        RestRequest2 response = new RestRequest2(logger);
        response.setParameter(NODE_PROPERTIES_TIMESTAMP, answer.getParameter(NODE_PROPERTIES_TIMESTAMP));
        response.setParameter(NODE_ID, answer.getParameter(NODE_ID));
        response.getArguments().addAll(answer.getArguments());
        return response;
    }

    public void setFullSync(boolean fullSync) {
        setParameter(FULL_SYNC, String.valueOf(fullSync));
    }

    public boolean isFullSync() {
        return Boolean.parseBoolean(getParameter(FULL_SYNC));
    }

    public void setNodeProperties(NodeProperties properties) {
        setParameter(NODE_PROPERTIES_TIMESTAMP, String.valueOf(properties.getTimestamp()));
        if (properties.getNameValuePairs() != null) {
            for (NameValuePair pair : properties.getNameValuePairs()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put(NAME, pair.getName());
                params.put(VALUE, pair.getValue());
                addArgument(NODE_PROPERTY, params);
            }
        }
    }

    /** @return the node properties of the answer, read once, or null when it carries none */
    public NodeProperties getNodeProperties() {
        String timestamp = getParameter(NODE_PROPERTIES_TIMESTAMP);
        if (timestamp == null || nodeProperties != null) {
            return nodeProperties;
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (com.fenvetra.ee.rest.RestRequestConfig argument : getArguments()) {
            if (NODE_PROPERTY.equals(argument.getName()) && argument.getType() == RESTArgumentType.STRING) {
                pairs.add(new NameValuePair(argument.getParameters().get(NAME), argument.getParameters().get(VALUE)));
            }
        }
        nodeProperties = new NodeProperties(Long.parseLong(timestamp), pairs.toArray(new NameValuePair[0]));
        return nodeProperties;
    }

    /** Marks the first poll of the node, which asks for the whole configuration. */
    public void setInitialRequest(boolean initial) {
        setParameter(INITIAL_REQUEST, String.valueOf(initial));
    }

    public boolean isInitialRequest() {
        return Boolean.parseBoolean(getParameter(INITIAL_REQUEST));
    }

    public void setLastModificationTimestamp(long timestamp) {
        setParameter(LAST_MODIFICATION_TIMESTAMP, String.valueOf(timestamp));
    }

    /** @return the node's ids when the answer assigns them anew, else null */
    public NodeRegistration getRegistrationData() {
        return getParameter(NODE_ID) == null ? null : NodeRegistration.read(this, logger);
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return applicationConfiguration;
    }

    public void setApplicationConfiguration(ApplicationConfiguration applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
    }

    public DataGathererConfigs getDataGathererConfigs() {
        return dataGathererConfigs;
    }

    public void setDataGathererConfigs(DataGathererConfigs dataGathererConfigs) {
        this.dataGathererConfigs = dataGathererConfigs;
    }

    public InfoPointGathererConfigs getInfoPointGathererConfigs() {
        return infoPointGathererConfigs;
    }

    public void setInfoPointGathererConfigs(InfoPointGathererConfigs infoPointGathererConfigs) {
        this.infoPointGathererConfigs = infoPointGathererConfigs;
    }

    public CustomExitPointDefinitons getCustomExitPointDefinitions() {
        return customExitPoints;
    }

    public CustomExitPointDefinitons getCustomExitPoints() {
        return getCustomExitPointDefinitions();
    }

    public void setCustomExitPointDefinitions(CustomExitPointDefinitons customExitPoints) {
        this.customExitPoints = customExitPoints;
    }
}
