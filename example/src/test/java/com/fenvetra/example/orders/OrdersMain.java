package com.fenvetra.example.orders;

import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentKernel2;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfiguration;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.example.KernelServices;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The child main of {@link OrdersJobsTest}: starts the transaction monitor behind the hidden service template,
 * hands it the controller's configuration answer (the kernel polled before the monitor started, and polls again
 * only after a minute), then runs the {@link OrderService}.
 */
public class OrdersMain {
    public static void main(String[] args) throws Exception {
        KernelServices.start(BciEngineImpl.class, SnapshotManager2.class, TransactionMonitorAgentService.class);
        AppAgentConfiguration channel = (AppAgentConfiguration) ((DefaultAgentKernel2) JavaAgent.getInstance().getKernel()).getConfigManager().getIConfigChannel();
        Log4jAdapter log = new Log4jAdapter(Logger.getLogger(OrdersMain.class));
        RestRequest2 request = new RestRequest2(channel.getControllerHost(), channel.getControllerPort(),
                AgentRuntime.BASE_PATH + channel.getNodeIDString() + "/config", log);
        request.setNodeId(channel.getNodeIDString());
        TransactionMonitorAgentService.getTransactionConfig().applyConfiguration(
                RestRequest2.read(AgentRuntime.getInstance().executeRequest(request, log), log));
        OrderService.main(args);
    }
}
