package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentKernel2;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelStartException;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * The agent's entry point, named by the agent jar's manifest: {@code premain} when the JVM is
 * started with {@code -javaagent:<agent jar>}, {@code agentmain} when the agent is attached later.
 * It finds the install folder (the agent jar's folder) and starts the kernel there.
 */
public final class AgentEntryPoint {
    /** Whether the JVM lets the agent retransform loaded classes. */
    public static boolean reTransformSupported;

    private static boolean runningAtJVMInit;
    private static Thread mainThread;
    private static String agentInstallDirectory;
    private static BciEngineImpl bciEngine;

    private AgentEntryPoint() {
    }

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        runningAtJVMInit = true;
        start(agentArgs, instrumentation);
    }

    public static void agentmain(String agentArgs, Instrumentation instrumentation) {
        start(agentArgs, instrumentation);
    }

    private static void start(String agentArgs, Instrumentation instrumentation) {
        mainThread = Thread.currentThread();
        reTransformSupported = instrumentation.isRetransformClassesSupported();
        bciEngine = new BciEngineImpl();
        bciEngine.setInstrumentation(instrumentation);
        try {
            File jar = new File(AgentEntryPoint.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            agentInstallDirectory = jar.getParentFile().getAbsolutePath();
            startKernel(agentInstallDirectory, agentArgs, instrumentation);
        } catch (Throwable t) {
            System.err.println("The agent could not start: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Creates the kernel for the agent installed in installDir and starts it.
     */
    static DefaultAgentKernel2 startKernel(String installDir, String agentArgs, Instrumentation instrumentation)
            throws KernelStartException {
        return JavaAgent.getInstance().startKernel(installDir, agentArgs, instrumentation);
    }

    /** @return the instrumentation engine, which transforms the classes that the services' rules name */
    public static BciEngineImpl getBciEngine() {
        return bciEngine;
    }

    public static boolean isRunningAtJVMInit() {
        return runningAtJVMInit;
    }

    public static Thread getMainThread() {
        return mainThread;
    }

    public static String getAgentInstallDirectory() {
        return agentInstallDirectory;
    }

    public static String getBaseInstallDirectory() {
        return agentInstallDirectory;
    }
}
