package com.fenvetra.example.backend;

import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentKernel2;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfiguration;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallManager2;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.example.KernelServices;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The child main of {@link BackendJobsTest}: starts the transaction monitor behind the hidden service template and
 * polls the controller twice for the exit-call part of the configuration, as the kernel's poll does with the
 * exit-call listener that the monitor registers (the kernel polled before the monitor started, and polls again only
 * after a minute); then prints what the exit-call registry knows of backend 41.
 */
public class BackendMain {
    public static void main(String[] args) throws Exception {
        KernelServices.start(BciEngineImpl.class, SnapshotManager2.class, TransactionMonitorAgentService.class);
        AppAgentConfiguration channel = (AppAgentConfiguration) ((DefaultAgentKernel2) JavaAgent.getInstance().getKernel()).getConfigManager().getIConfigChannel();
        Log4jAdapter log = new Log4jAdapter(Logger.getLogger(BackendMain.class));
        ExitCallManager2 manager = TransactionMonitorAgentService.getTransactionMonitor().getExitCallManager();
        for (int poll = 0; poll < 2; poll++) {
            RestRequest2 request = new RestRequest2(channel.getControllerHost(), channel.getControllerPort(),
                    AgentRuntime.BASE_PATH + channel.getNodeIDString() + "/config", log);
            request.setNodeId(channel.getNodeIDString());
            manager.getConfigReader().onRequestData(request);
            manager.getConfigReader().applyConfiguration(RestRequest2.read(AgentRuntime.getInstance().executeRequest(request, log), log));
        }
        System.out.println("backend 41 resolved to component "
                + manager.getStore().getBackendState(new ComponentId(41L)).getComponentId().getId());
    }
}
