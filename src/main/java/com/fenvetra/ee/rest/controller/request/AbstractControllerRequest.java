package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.EUMConfiguration;
import com.fenvetra.ee.util.httpclient.ResponseHandler;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A request to the controller that carries this agent's identity (host, account, application, tier and node
 * names, agent type and version) and the controller settings it goes to, and holds the application and EUM
 * configuration of its answer; a subclass makes the handler of the answer.
 */
public abstract class AbstractControllerRequest {
    protected final AgentLogger logger;
    private IConfigurationChannel controllerSettings;
    private String hostName;
    private String hostId;
    private boolean hostSimulated;
    private String[] accountInfo;
    private String applicationName;
    private String tierName;
    private String nodeName;
    private String agentType;
    private String agentVersion;
    private ApplicationConfiguration applicationConfiguration;
    private EUMConfiguration eumConfiguration;

    protected AbstractControllerRequest(AgentLogger logger) {
        this.logger = logger;
    }

    public abstract ResponseHandler createResponseHandler();

    public ResponseHandler getControllerResponse() {
        return createResponseHandler();
    }

    public void setControllerSettings(IConfigurationChannel controllerSettings) {
        this.controllerSettings = controllerSettings;
    }

    /** Sets the host of this agent: the given name, else the local host's name, which may not resolve. */
    public void setHostInfo(String hostName, String hostId, boolean hostSimulated) throws IOException {
        this.hostName = hostName != null ? hostName : InetAddress.getLocalHost().getHostName();
        this.hostId = hostId;
        this.hostSimulated = hostSimulated;
    }

    public void setAccountInfo(String accountName, String accessKey, String userName, String password) {
        this.accountInfo = new String[] {accountName, accessKey, userName, password};
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setTierName(String tierName) {
        this.tierName = tierName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public ApplicationConfiguration getApplicationConfiguration() {
        return applicationConfiguration;
    }

    public void setApplicationConfiguration(ApplicationConfiguration applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
    }

    public void setEumConfiguration(EUMConfiguration eumConfiguration) {
        this.eumConfiguration = eumConfiguration;
    }
}
