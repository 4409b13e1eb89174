package com.fenvetra.example.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.example.KernelServices;

import java.util.Set;
import java.util.TreeSet;

/**
 * The child main of {@link KernelJobsTest}: installs DefaultAgentKernel as the kernel delegate (behind its hidden
 * class name) and starts the transaction monitor, which takes its entry and exit delegates from it. A hidden literal
 * stops the monitor's start at the binary-remoting delegate; the main prints that, then starts the servlet entry and
 * the JDBC and HTTP exit delegates as the monitor would, and prints the delegates and the interceptors they bound.
 */
public class KernelMain {
    public static void main(String[] args) throws Exception {
        KernelServices.installKernelDelegate(DefaultAgentKernel.class);
        try {
            KernelServices.start(BciEngineImpl.class, SnapshotManager2.class, TransactionMonitorAgentService.class);
        } catch (Throwable t) {
            System.out.println("monitor start stopped: " + t + ", caused by " + t.getCause());
        }
        Set<String> delegates = new TreeSet<String>();
        for (EntryPointDelegate delegate : TransactionMonitorAgentService.entryPointHandlers) {
            if (delegate != null) {
                delegates.add(delegate.getClass().getSimpleName());
            }
        }
        for (TransactionMonitorComponent delegate : TransactionMonitorAgentService.exitPointHandlers) {
            if (delegate != null) {
                delegates.add(delegate.getClass().getSimpleName());
            }
        }
        for (String name : TransactionMonitorAgentService.namedComponents.keys()) {
            delegates.add("'" + name + "'=" + TransactionMonitorAgentService.namedComponents.get(name).getClass().getSimpleName());
        }
        System.out.println("delegates: " + delegates);
        for (Enum<?> type : new Enum<?>[] {TransactionEntryPointType.SERVLET, TransactionExitPointType.JDBC, TransactionExitPointType.HTTP}) {
            try {
                KernelServices.startDelegates(type);
                System.out.println(type + " delegate started");
            } catch (RuntimeException e) {
                System.out.println(type + " delegate stopped: " + e);
            }
        }
        Set<String> bound = new TreeSet<String>();
        for (InterceptorBinding binding : AgentEntryPoint.getBciEngine().getBindingRegistry().getAll()) {
            if (binding.getInterceptorClass() != null) {
                bound.add(binding.getInterceptorClass().getName().replaceFirst(".*transactionmonitor\\.", ""));
            }
        }
        System.out.println("bound: " + bound);
        System.exit(0);
    }
}
