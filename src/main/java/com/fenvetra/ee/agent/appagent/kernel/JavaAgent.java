package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceIdentity;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelStartException;
import com.fenvetra.ee.agent.resolver.IdentityResolver;
import com.fenvetra.ee.agent.resolver.ResolverFactory;
import com.fenvetra.ee.controller.api.constants.AgentType;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running agent in this JVM: the kernel that the start created, and the directories it runs from.
 */
public final class JavaAgent {
    /** The folder of the agent's configuration files under its install folder. */
    public static final String CONF_DIR_NAME = "conf";
    /** Set to true when the agent runs inside the controller's own JVM. */
    public static final String CONTROLLER_ENVIRONMENT_PROPERTY = "fenvetra.controller.environment";

    private static final JavaAgent INSTANCE = new JavaAgent();
    private static final Map<String, Class<?>> instrumentedClasses = new ConcurrentHashMap<String, Class<?>>();

    private volatile IAgentKernel kernel;
    private volatile String agentHomeDirectory;
    private volatile IdentityResolver selfServiceIdentity;

    private JavaAgent() {
    }

    public static JavaAgent getInstance() {
        return INSTANCE;
    }

    /** @return the classes that this agent instrumented, by class name */
    public static Map<String, Class<?>> getInstrumentedClasses() {
        return instrumentedClasses;
    }

    /** The running agent, as the instrumentation's interceptors reach it. */
    public static JavaAgent getRuntime() {
        return INSTANCE;
    }

    /**
     * Starts the agent installed in installDir as an agent of the given type, in a process that the
     * agent did not start itself (the proxy's node: no instrumentation, no agent arguments).
     */
    public DefaultAgentKernel2 initialize(String installDir, Instrumentation instrumentation, ReflectiveInvoker invoker,
                                          AgentType agentType) throws KernelStartException {
        AgentKernel.getInstance().setAgentType(agentType);
        return startKernel(installDir, null, instrumentation);
    }

    /**
     * Creates the kernel for the agent installed in installDir and starts it.
     */
    public DefaultAgentKernel2 startKernel(String installDir, String agentArgs, Instrumentation instrumentation)
            throws KernelStartException {
        File conf = new File(installDir, CONF_DIR_NAME);
        DefaultAgentKernel2 kernel = new DefaultAgentKernel2(installDir, installDir, null, agentArgs,
                new ResolverFactory(conf), null);
        kernel.setInstrumentation(instrumentation);
        kernel.setLogsDir(installDir + File.separator + "logs");
        kernel.setAgentArgs(agentArgs);
        setKernel(kernel, installDir + File.separator + DefaultAgentKernel2.agentSubdirName);
        kernel.start();
        return kernel;
    }

    public void setKernel(IAgentKernel kernel, String agentHomeDirectory) {
        this.kernel = kernel;
        this.agentHomeDirectory = agentHomeDirectory;
    }

    public IAgentKernel getKernel() {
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

    /** @return the node-name resolver of self-service registration, once activated */
    public IdentityResolver getSelfServiceIdentity() {
        return selfServiceIdentity;
    }

    /**
     * Starts resolving this node's identity for self-service registration, under the node name
     * that the configuration gave; once only.
     */
    public synchronized void activateSelfService(String nodeName) {
        if (selfServiceIdentity == null) {
            IdentityResolver identity = new SelfServiceIdentity();
            identity.setTertiaryId(nodeName);
            identity.normalizeIdentifiers();
            identity.start();
            selfServiceIdentity = identity;
        }
    }

    public boolean isControllerEnvironment() {
        return Boolean.getBoolean(CONTROLLER_ENVIRONMENT_PROPERTY);
    }

    /**
     * @return false: no setting of this agent names a process of its own, so the JVM metrics keep
     *         the non-heap readings
     */
    public boolean isAgentPid() {
        return false;
    }

    /** @return true on a VM whose process CPU time comes in units of 100 ns rather than ns */
    public static boolean isScaledCpuTime() {
        return "IBM J9 VM".equals(System.getProperty("java.vm.name"));
    }

    /**
     * @return true when no other live thread outside the daemons would keep this JVM running once
     *         the calling (main) thread returns, so that it must wait for the JVM to exit itself
     */
    public static boolean shouldJoinMainThread() {
        Thread current = Thread.currentThread();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != current && thread.isAlive() && !thread.isDaemon()) {
                return false;
            }
        }
        return true;
    }

    public static boolean isCpuTimeSupported() {
        return ManagementFactory.getThreadMXBean().isCurrentThreadCpuTimeSupported();
    }
}
