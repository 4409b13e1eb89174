package com.fenvetra.example.snap;

import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentKernel2;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfiguration;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.snapshot.OnDemandSnapshotStrategy;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.example.KernelServices;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The child main of {@link SnapJobsTest}: starts the snapshot service and the transaction monitor behind the
 * hidden service template and hands them the controller's configuration answer (the kernel polled before they
 * started), the on-demand snapshot reader included. Then each {@link ReportService#generate} runs as a transaction of the business transaction "reports",
 * through the transaction monitor's own API as an entry interceptor drives it (the POJO entry interceptor roots its
 * call graphs at a frame whose names are hidden literals, so its snapshots get no call graph in this build).
 * Arguments: the number of reports and the pause between them in ms.
 */
public class SnapMain {
    public static void main(String[] args) throws Exception {
        KernelServices.start(BciEngineImpl.class, SnapshotManager2.class, TransactionMonitorAgentService.class);
        DefaultAgentKernel2 kernel = (DefaultAgentKernel2) JavaAgent.getInstance().getKernel();
        AppAgentConfiguration channel = (AppAgentConfiguration) kernel.getConfigManager().getIConfigChannel();
        Log4jAdapter log = new Log4jAdapter(Logger.getLogger(SnapMain.class));
        RestRequest2 request = new RestRequest2(channel.getControllerHost(), channel.getControllerPort(),
                AgentRuntime.BASE_PATH + channel.getNodeIDString() + "/config", log);
        request.setNodeId(channel.getNodeIDString());
        RestRequest2 answer = RestRequest2.read(AgentRuntime.getInstance().executeRequest(request, log), log);
        TransactionMonitorAgentService.getTransactionConfig().applyConfiguration(answer);
        // the on-demand snapshot reader, which the kernel's listener map (keyed by hidden names) does not reach
        Object engine = field(TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService(), "snapshotEngine");
        for (Object strategy : (List<?>) field(engine, "listeners")) {
            if (strategy instanceof OnDemandSnapshotStrategy) {
                ((OnDemandSnapshotStrategy) strategy).applyConfiguration(answer);
            }
        }

        TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();
        ReportService service = new ReportService();
        int reports = Integer.parseInt(args[0]);
        for (int report = 1; report <= reports; report++) {
            TransactionContext businessTransaction = monitor.getBusinessTransactionRegistry().findOrCreateTransaction(
                    "reports", TransactionEntryPointType.POJO, null);
            if (businessTransaction == null) {
                monitor.getBusinessTransactionRegistry().discoverNamedTransaction("reports", null, TransactionEntryPointType.POJO,
                        BusinessTransactionType.POJO, monitor.getMetricsCollector(), TransactionMonitorAgentService.getComponentId());
                service.generate(report);
            } else {
                TransactionContext4 transaction = monitor.startTransaction(businessTransaction);
                transaction.markStarted();
                monitor.initCallGraph(transaction, RootNodeKey.ROOT_NODE);
                service.generate(report);
                TransactionMonitor.finishSnapshot(transaction);
                monitor.submitSnapshot(transaction);
                monitor.clearCurrentTransaction();
            }
            Thread.sleep(Long.parseLong(args[1]));
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
