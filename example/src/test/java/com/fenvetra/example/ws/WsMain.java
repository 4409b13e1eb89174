package com.fenvetra.example.ws;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServicesTransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.example.KernelServices;

import java.util.Set;
import java.util.TreeSet;

/**
 * The child main of {@link WsJobsTest}: starts the transaction monitor behind the hidden service template, then the
 * web-service entry delegate as the kernel and the monitor would (DefaultAgentKernel creates it, the monitor hands it
 * its enabled definitions, then starts it), and prints the web-service interceptors that the engine then holds.
 */
public class WsMain {
    public static void main(String[] args) throws Exception {
        KernelServices.start(BciEngineImpl.class, SnapshotManager2.class, TransactionMonitorAgentService.class);
        TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();
        WebServicesTransactionMonitorService delegate = new WebServicesTransactionMonitorService(monitor);
        delegate.applyConfig(new TransactionConfig2(new TransactionMatchPointConfig(true, null, null)));
        delegate.start(AgentEntryPoint.getBciEngine(), monitor.getSnapshotService());
        Set<String> bound = new TreeSet<String>();
        for (InterceptorBinding binding : AgentEntryPoint.getBciEngine().getBindingRegistry().getAll()) {
            Class<?> interceptor = binding.getInterceptorClass();
            if (interceptor != null && interceptor.getName().contains(".webservices.")) {
                bound.add(interceptor.getSimpleName());
            }
        }
        System.out.println("web-service delegate started: " + delegate.isStarted() + ", bound: " + bound);
        System.exit(0);
    }
}
