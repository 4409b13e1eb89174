package com.fenvetra.ee.agent.appagent.kernel.spi;


import com.fenvetra.ee.agent.commonservices.SkewHandler;

/**
 * The agent's channel to the controller: where the controller is, the ids that registration gave
 * this node, and whether the agent may report.
 */
public interface IConfigurationChannel {
    String getControllerHost();

    int getControllerPort();

    boolean isFeatureEnabled();

    String getUniqueHostInformation();

    String getApplicationName();

    String getApplicationID();

    String getComponentName();

    String getComponentNodeName();

    default String getNodeName() {
        return getComponentNodeName();
    }

    default boolean hasNodeName() {
        return getComponentNodeName() != null;
    }

    String getMachineID();

    String getVendorID();

    long getNodeID();

    String getNodeIDString();

    long getComponentID();

    String getComponentIDString();

    String getServerID();

    String getAccountGUID();

    String getControllerGUID();

    SkewHandler getSkewHandler();

    int getFullConfigRequestsCount();

    void addListener(String name, ChannelListener listener);

    boolean isInitialized();

    boolean isInitializedAndAgentEnabled();

    boolean isAgentEnabled();

    boolean isRegistered();

    boolean isSelfService();

    boolean isStopReportingData();

    boolean isSupportCrossAppCorrelation();

    void start();

    void shutdown();

    /** The controller's version, as its registration answer gave it; null before that. */
    com.fenvetra.ee.util.version.Version getControllerVersion();
    /** Keeps the version of the application server that the agent detected. */
    void setServerVersion(String serverVersion);

}
