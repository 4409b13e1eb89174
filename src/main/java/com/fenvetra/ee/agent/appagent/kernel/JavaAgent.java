package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;

import java.io.File;
import java.lang.management.ManagementFactory;

/**
 * The running agent in this JVM: the kernel that the start created, and the directories it runs from.
 */
public final class JavaAgent {
    /** The folder of the agent's configuration files under its install folder. */
    public static final String CONF_DIR_NAME = "conf";
    /** Set to true when the agent runs inside the controller's own JVM. */
    public static final String CONTROLLER_ENVIRONMENT_PROPERTY = "fenvetra.controller.environment";

    private static final JavaAgent INSTANCE = new JavaAgent();

    private volatile IAgentKernel kernel;
    private volatile String agentHomeDirectory;

    private JavaAgent() {
    }

    public static JavaAgent getInstance() {
        return INSTANCE;
    }

    void setKernel(IAgentKernel kernel, String agentHomeDirectory) {
        this.kernel = kernel;
        this.agentHomeDirectory = agentHomeDirectory;
    }

    public IKernel getKernel() {
        return kernel;
    }

    public IAgentKernel getAgentKernel() {
        return kernel;
    }

    public IAgentKernel getAgentContext() {
        return getAgentKernel();
    }

    public IAgentKernel getAgentServices() {
        return getAgentKernel();
    }

    public String getAgentHomeDirectory() {
        return agentHomeDirectory;
    }

    public boolean isControllerEnvironment() {
        return Boolean.getBoolean(CONTROLLER_ENVIRONMENT_PROPERTY);
    }

    public static boolean isCpuTimeSupported() {
        return ManagementFactory.getThreadMXBean().isCurrentThreadCpuTimeSupported();
    }

    /**
     * Creates the kernel for the agent installed in installDir and starts it.
     */
    public static DefaultAgentKernel2 startKernel(String installDir, String agentArgs,
                                                  java.lang.instrument.Instrumentation instrumentation)
            throws com.fenvetra.ee.agent.appagent.kernel.spi.KernelStartException {
        File conf = new File(installDir, CONF_DIR_NAME);
        DefaultAgentKernel2 kernel = new DefaultAgentKernel2(installDir, installDir, null, agentArgs,
                new com.fenvetra.ee.agent.resolver.ResolverFactory(conf), null);
        kernel.setInstrumentation(instrumentation);
        kernel.setLogsDir(installDir + File.separator + "logs");
        kernel.setAgentArgs(agentArgs);
        INSTANCE.setKernel(kernel, installDir + File.separator + DefaultAgentKernel2.agentSubdirName);
        kernel.start();
        return kernel;
    }
}
