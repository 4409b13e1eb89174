/*
 * Holds the names a node registers under. The application name, and whether the tier name was
 * generated, are fixed at construction, while the tier name, the node name and the self-service
 * info can be replaced later from any thread, as they are volatile. The agent type is always
 * APP_AGENT.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.controller.api.constants.AgentType;

/**
 * The application, tier and node names a node registers under, and its kind.
 */
public class NodeResolver {
    private final String applicationName;
    private volatile String componentName;
    private volatile String nodeName;
    /**
     * Set once by the constructor; setComponentName does not change it, so it still reports how
     * the first tier name came about.
     */
    private final boolean componentNameGenerated;
    private final AgentType agentType = AgentType.APP_AGENT;
    private volatile SelfServiceInfo selfServiceInfo;

    public NodeResolver(String applicationName, String componentName, String nodeName, boolean componentNameGenerated) {
        this.applicationName = applicationName;
        this.componentName = componentName;
        this.nodeName = nodeName;
        this.componentNameGenerated = componentNameGenerated;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public boolean isComponentNameGenerated() {
        return componentNameGenerated;
    }

    public boolean isAgentType(AgentType type) {
        return agentType == type;
    }

    public String getNodeType() {
        return agentType.name();
    }

    /** @return true when the node has no name of its own and the controller is to name it */
    public boolean isAutoRegister() {
        // A later setNodeName(null) turns auto-registration back on.
        return nodeName == null;
    }

    public SelfServiceInfo getSelfServiceInfo() {
        return selfServiceInfo;
    }

    public void setSelfServiceInfo(SelfServiceInfo selfServiceInfo) {
        this.selfServiceInfo = selfServiceInfo;
    }

    public boolean isSelfService() {
        // False when no info is set, as well as when the info that is set reports not enabled.
        return selfServiceInfo != null && selfServiceInfo.isEnabled();
    }
}
