/*
 * Starts the BCI engine, the snapshot service and the transaction monitor, then fetches the
 * controller's config answer with one REST request and applies it to the transaction config. It
 * then binds TurboPojoIdentifierInterceptor to PriceService.quote through an instrumentation
 * session. The binding carries a match point "prices" whose POJO rule splits on the call's first
 * parameter, so the business transaction is named from quote's argument. The session is committed
 * before PriceService.main runs, so the quotes made there meet the binding.
 */
package com.fenvetra.example.pricing;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentKernel2;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfiguration;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.MatchPointDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.TurboPojoIdentifierInterceptor;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.example.KernelServices;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;

/**
 * The child main of {@link PricingJobsTest}: starts the transaction monitor behind the hidden service template, hands
 * it the controller's configuration answer, then binds the turbo POJO identifier to {@link PriceService#quote}
 * with a POJO match point whose split takes the call's first parameter (nothing in the agent binds the turbo
 * identifier, and the controller's POJO rules come only in the configuration XML, read under hidden names), and
 * runs the service.
 */
public class PricingMain {
    public static void main(String[] args) throws Exception {
        KernelServices.start(BciEngineImpl.class, SnapshotManager2.class, TransactionMonitorAgentService.class);
        // The casts require the kernel to be a DefaultAgentKernel2 and its config channel an
        // AppAgentConfiguration; otherwise they throw ClassCastException.
        AppAgentConfiguration channel = (AppAgentConfiguration) ((DefaultAgentKernel2) JavaAgent.getInstance().getKernel()).getConfigManager().getIConfigChannel();
        Log4jAdapter log = new Log4jAdapter(Logger.getLogger(PricingMain.class));
        // This is the same config path that the kernel polls: BASE_PATH, then the node id, then
        // "/config".
        RestRequest2 request = new RestRequest2(channel.getControllerHost(), channel.getControllerPort(),
                AgentRuntime.BASE_PATH + channel.getNodeIDString() + "/config", log);
        request.setNodeId(channel.getNodeIDString());
        // Applying the answer here sets the transaction limit the test sends (50) before any quote
        // call can register a business transaction.
        TransactionMonitorAgentService.getTransactionConfig().applyConfiguration(
                RestRequest2.read(AgentRuntime.getInstance().executeRequest(request, log), log));

        SplitConfig byFirstParameter = new SplitConfig();
        byFirstParameter.setSplitOperationType(1);
        // splitOperation is written by reflection because this code has no setter for it; the
        // value "0" makes the split take quote's first argument.
        Field operation = SplitConfig.class.getDeclaredField("splitOperation");
        operation.setAccessible(true);
        operation.set(byFirstParameter, "0");
        POJOMatchRule rule = new POJOMatchRule();
        rule.setEnabled(true);
        // The rule carries exactly one split config, the first-parameter split built above.
        rule.setSplitConfig(new SplitConfig[] {byFirstParameter});
        // The class is matched by its full name, and only its method quote is bound.
        InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(PriceService.class.getName(), new String[] {"quote"}),
                TurboPojoIdentifierInterceptor.class);
        CustomMatchPointDefinition prices = new CustomMatchPointDefinition("prices", rule);
        // With no fixed name, the business transaction is named by the split, which is why the
        // test expects "coffee" rather than "prices".
        prices.setBusinessTransactionName(null);
        binding.setInterceptor(new MatchPointDetails(prices));
        InstrumentationSession session = new InstrumentationSession(Logger.getLogger(PricingMain.class), AgentEntryPoint.getBciEngine());
        // begin, add and commit must come in this order; the binding is added inside the session
        // and committed before the service runs.
        session.begin();
        session.add(binding);
        session.commit();
        PriceService.main(args);
    }
}
