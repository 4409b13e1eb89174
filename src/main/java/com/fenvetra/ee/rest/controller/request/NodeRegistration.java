/*
 * Builds a registration in two ways: names, ids and flags go in as string parameters, and each JVM
 * argument, tag, system property or environment variable goes in as its own argument. It is sent
 * through the cached exchange of ControllerRequest, so changes made after the first send are never
 * sent. The static read builds a fresh instance from a parsed answer, and the accessors turn its
 * parameters back into ids, flags and names.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;

import java.util.Map;

/**
 * The registration of a node with the controller and, read from the answer, the ids the controller
 * gave it. Names and ids travel as parameters; JVM arguments, system properties, environment
 * variables and tags as arguments.
 */
public class NodeRegistration extends ControllerRequest {
    public static final String APPLICATION = "application";
    public static final String TIER = "tier";
    public static final String NODE = "node";

    public NodeRegistration(String host, int port, String path, AgentLogger logger) {
        super(host, port, path, logger);
    }

    NodeRegistration(AgentLogger logger) {
        super(logger);
    }

    /** Reads the registration's answer. */
    public static NodeRegistration read(ControllerRequest answer, AgentLogger logger) {
        NodeRegistration response = new NodeRegistration(logger);
        // Copies only these names. Every other parameter of the answer, and all of its arguments,
        // is dropped. A name the answer lacks is copied as whatever getParameter returns for it.
        for (String name : new String[] {NODE_ID, "componentId", "machineId", "applicationId", "serverId",
                "accountKeyJava", "accountGUID", "controllerGUID", "vendorId", "configChanged",
                "supportCrossAppCorrelation", "nodeName", ERROR}) {
            response.setParameter(name, answer.getParameter(name));
        }
        return response;
    }

    public void setReregisterTicket(ReregisterNodeTicket ticket) {
        // Only the ticket's unique local id is sent. A null ticket throws NullPointerException.
        setParameter("reregisterTicket", ticket.getNodeUniqueLocalId());
    }

    public void setMachineNodeName(String name) {
        setParameter("machineNodeName", name);
    }

    public void setUniqueHostId(String hostInformation, String uniqueHostId) {
        setParameter("uniqueHostInformation", hostInformation);
        setParameter("uniqueHostId", uniqueHostId);
    }

    public void setDefaultNodeName(String name) {
        setParameter("defaultNodeName", name);
    }

    public void setNodeType(String type) {
        setParameter("nodeType", type);
    }

    public void setAutoRegister(boolean autoRegister) {
        setParameter("autoRegister", String.valueOf(autoRegister));
    }

    public void setApplicationName(String name) {
        setParameter(APPLICATION, name);
    }

    public void setComponentName(String name) {
        setParameter(TIER, name);
    }

    public void setNodeName(String name) {
        setParameter(NODE, name);
    }

    public void setComponentNameOverride(String name) {
        setParameter("tierOverride", name);
    }

    public void includeSystemInfo() {
        setParameter("systemInfo", "true");
    }

    public void setTags(NameValuePair[] tags) {
        // Each tag becomes its own tag argument. A null array throws NullPointerException.
        addPairs("tag", tags);
    }

    public void setJvmArguments(String[] arguments) {
        // Adds one jvmArgument argument per entry, in array order, each holding the string under
        // the key value.
        for (String argument : arguments) {
            addArgument("jvmArgument", java.util.Collections.singletonMap("value", argument));
        }
    }

    public void setSystemProperties(NameValuePair[] properties) {
        addPairs("systemProperty", properties);
    }

    public void setEnvironmentVariables(NameValuePair[] variables) {
        addPairs("environmentVariable", variables);
    }

    private void addPairs(String argument, NameValuePair[] pairs) {
        for (NameValuePair pair : pairs) {
            // Builds a new map for each pair, so no two arguments share state. Names and values
            // are stored as given, null included.
            Map<String, String> params = new java.util.HashMap<String, String>();
            params.put("name", pair.getName());
            params.put("value", pair.getValue());
            addArgument(argument, params);
        }
    }

    public ControllerResponse send() {
        // Delegates to getResponseStatus, so a second send returns the first exchange's status
        // instead of sending again.
        return getResponseStatus();
    }

    public boolean isRegistered() {
        // Requires both a node id and no error parameter. An answer that has a node id and also an
        // error counts as not registered.
        return getParameter(NODE_ID) != null && getParameter(ERROR) == null;
    }

    public boolean isConfigChanged() {
        return Boolean.parseBoolean(getParameter("configChanged"));
    }

    public long getNodeId() {
        // Long.parseLong throws NumberFormatException when the node id is missing or not numeric.
        // Callers must handle that case even after isRegistered returns true.
        return Long.parseLong(getParameter(NODE_ID));
    }

    public String getComponentId() {
        return getParameter("componentId");
    }

    public String getMachineId() {
        return getParameter("machineId");
    }

    public String getApplicationId() {
        return getParameter("applicationId");
    }

    public String getServerId() {
        return getParameter("serverId");
    }

    public String getAccountKeyJava() {
        return getParameter("accountKeyJava");
    }

    public String getAccountGuid() {
        return getParameter("accountGUID");
    }

    public String getControllerGuid() {
        return getParameter("controllerGUID");
    }

    public String getVendorId() {
        return getParameter("vendorId");
    }

    public boolean isSupportCrossAppCorrelation() {
        // Defaults to true: only the exact text false turns support off. A missing parameter or
        // the text False both give true.
        return !"false".equals(getParameter("supportCrossAppCorrelation"));
    }

    public MachinesIPPortConfig getMachinesIPPortConfig() {
        String nodeName = getParameter("nodeName");
        // Only the node name comes from the answer; the timestamp and both lengths are zero and
        // the compressed data is empty. With no nodeName parameter the result is null.
        return nodeName == null ? null : new MachinesIPPortConfig(nodeName, 0, 0, 0, new byte[0]);
    }
}
