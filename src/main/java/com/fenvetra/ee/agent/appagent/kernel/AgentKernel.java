package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.controller.api.constants.AgentType;

/**
 * The kind and state of the agent in this JVM, as its parts ask for them: a Java application
 * agent, standalone when its install has no agent XML file of its own, disabled by the runtime
 * switch of {@link com.fenvetra.ee.agent.AgentRuntime}.
 */
public final class AgentKernel {
    /** Set to true to keep the node name's self-service resolution from reading the main class. */
    public static final String MAIN_CLASS_DETECTION_DISABLED_PROPERTY = "fenvetra.agent.mainClassDetection.disabled";
    private static final AgentKernel INSTANCE = new AgentKernel();

    private volatile boolean devMode;
    private volatile AgentType agentType = AgentType.APP_AGENT;

    private AgentKernel() {
    }

    public static AgentKernel getInstance() {
        return INSTANCE;
    }

    /** @return the configuration of the running kernel, or null before the kernel runs */
    public IConfigManager getConfig() {
        IAgentKernel kernel = JavaAgent.getInstance().getAgentKernel();
        return kernel == null ? null : kernel.getConfigManager();
    }

    public boolean isFeatureEnabled() {
        IConfigManager config = getConfig();
        return config != null && config.getIConfigChannel().isFeatureEnabled();
    }

    /** @return the kind of agent that the start named, a Java application agent unless a host said otherwise */
    public AgentType getAgentType() {
        return agentType;
    }

    public void setAgentType(AgentType agentType) {
        this.agentType = agentType;
    }

    public boolean isStandalone() {
        return KernelEnvironment.getInstance().isEmbeddedConfig();
    }

    /** @return true when the agent runs on the configuration embedded in its jar */
    public boolean isConfigProvided() {
        return isStandalone();
    }

    public boolean isStandaloneAgent() {
        return isStandalone();
    }

    /** @return false: this is an application agent, not a machine agent */
    public boolean isMachineAgent() {
        return false;
    }

    public boolean isDisabled() {
        return !com.fenvetra.ee.agent.AgentRuntime.getInstance().isEnabled();
    }

    public boolean isEnabled() {
        return !isDisabled();
    }

    public String getAgentInstallDirectory() {
        IAgentKernel kernel = JavaAgent.getInstance().getAgentKernel();
        return kernel == null ? null : kernel.getInstallDir();
    }

    /** @return the agent's runtime folder, or null before the kernel starts */
    public String getRuntimeDir() {
        IAgentKernel kernel = JavaAgent.getInstance().getAgentKernel();
        return kernel == null ? null : kernel.getAgentRuntimeDir();
    }

    /** @return the channel that holds the names this node registers under */
    public IConfigurationChannel getNodeInfo() {
        return JavaAgent.getInstance().getAgentKernel().getConfigManager().getIConfigChannel();
    }

    public boolean isMainClassDetectionDisabled() {
        return Boolean.getBoolean(MAIN_CLASS_DETECTION_DISABLED_PROPERTY);
    }

    /** @return true while the transaction monitor runs in development mode */
    public boolean isDevMode() {
        return devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    /** @return false: {@link AgentType} has no .NET agent; this is a Java agent */
    public boolean isDotNet() {
        return false;
    }

    /**
     * The modes that no setting of this agent switches on: each keeps the full path of its callers
     * (collections tracked, trace logging, re-registration on reload, configuration written to its
     * file, the retransform check before hotspot instrumentation).
     */
    public boolean isLimitedMode() {
        return false;
    }

    public boolean isRestrictedMode() {
        return false;
    }

    public boolean isQuietMode() {
        return false;
    }

    public boolean isReloadDisabled() {
        return false;
    }

    public boolean isConfigWriteRedirected() {
        return false;
    }

    public boolean isInstrumentationEnabled() {
        return false;
    }

    /**
     * Neither is switched on by any setting of this agent: activity configurations load at once, the
     * callers of exit points are tracked only under the new instrumentation, and the entry points hand
     * on no correlation ids of their own.
     */
    public boolean isLoadingDeferred() {
        return false;
    }

    public boolean isParentTrackingEnabled() {
        return false;
    }

    public boolean isCorrelationEnabled() {
        return false;
    }

    /** @return the agent's version, from the agent jar's manifest */
    public String getVersionNumber() {
        String version = AgentKernel.class.getPackage().getImplementationVersion();
        return version == null ? "unknown" : version;
    }

    /** @return true once the kernel of this agent runs */
    public boolean isStarted() {
        return JavaAgent.getInstance().getAgentKernel() != null;
    }

    /**
     * The switches that no setting of this agent turns off: each keeps the full path of its callers
     * (the boot registry's interceptors bound, session attributes collected with request data).
     */
    public boolean isBootRegistryEnabled() {
        return true;
    }

    public boolean isSessionAttributeCollectionEnabled() {
        return true;
    }

    /** @return true once the JVM runs its shutdown hooks: the runtime then refuses a new hook */
    public boolean isShuttingDown() {
        Thread probe = new Thread();
        try {
            Runtime.getRuntime().addShutdownHook(probe);
            Runtime.getRuntime().removeShutdownHook(probe);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }
}
