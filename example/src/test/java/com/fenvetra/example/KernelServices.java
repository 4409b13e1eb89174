package com.fenvetra.example;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentKernel2;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelDelegateHolder;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

import java.lang.reflect.Field;

import java.util.Collections;
import java.util.HashMap;

/**
 * Test helper for the mains that AgentRun starts under the agent: the agent XML's service template is read
 * under hidden (empty) tag names in this build, so the kernel that the agent's premain started holds no
 * configured service. This starts the given services behind that template, the way the kernel's start does
 * for the services the template names: registered in the kernel's service registry, started in the given
 * order, then told that all services started, and enabled when the controller's config has already enabled
 * the agent (the kernel's enabling ran then, before these services existed).
 */
public final class KernelServices {
    private KernelServices() {
    }

    public static void start(Class<?>... serviceClasses) throws Exception {
        DefaultAgentKernel2 kernel = (DefaultAgentKernel2) JavaAgent.getInstance().getKernel();
        ServiceConfigRegistry registry = (ServiceConfigRegistry) kernel.getConfigManager().getServiceBootstapInfo();
        LifeCycleManager services = kernel.getLifeCycleManager();
        for (Class<?> serviceClass : serviceClasses) {
            String name = serviceClass.getSimpleName();
            registry.registerEnabled(name, serviceClass.getName(), Collections.<String>emptySet(),
                    Collections.<String>emptySet(), new HashMap<String, String>(), null, null, null);
            services.startServices(Collections.singleton(name));
        }
        services.notifyAllServicesStarted();
        if (kernel.getConfigManager().getIConfigChannel().isInitializedAndAgentEnabled()) {
            services.enableServices();
        }
    }

    /**
     * Installs the kernel delegate that KernelServiceLocator would load by its class name for the agent's type (the
     * names are hidden in this build, so it falls back to the POJO kernel): call it before the services start.
     */
    public static void installKernelDelegate(Class<?> delegateClass) throws Exception {
        Object delegate = delegateClass.getDeclaredConstructor().newInstance();
        Field instance = KernelServiceLocator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, delegate);
        Field held = KernelDelegateHolder.class.getDeclaredField("delegate");
        held.setAccessible(true);
        held.set(null, delegate);
    }

    /**
     * Starts the transaction monitor's entry and exit delegates of the given types (TransactionEntryPointType,
     * TransactionExitPointType) with the engine and the snapshot service, as its allServicesStarted does: for a test
     * whose start a hidden literal stopped before them (DefaultAgentKernel's binary-remoting delegate, KernelJobsTest).
     */
    public static void startDelegates(Enum<?>... types) {
        SnapshotService snapshots = TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService();
        for (Enum<?> type : types) {
            if (type instanceof TransactionEntryPointType) {
                TransactionMonitorAgentService.entryPointHandlers[type.ordinal()].start(AgentEntryPoint.getBciEngine(), snapshots);
            } else {
                TransactionMonitorAgentService.exitPointHandlers[type.ordinal()].start(AgentEntryPoint.getBciEngine(), snapshots);
            }
        }
    }
}
