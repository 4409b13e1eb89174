/*
 * Drives the agent's JMX service in two ways. The first test queues four JMX operations of one
 * session for the events poll: list domains, query the example MBean, set its Items attribute to
 * 7, and invoke restock with 5. It starts JmxApp and matches each operation's result in what the
 * controller printed. The second test runs WithoutAppServerMonitoring, which registers and starts
 * the JMX service itself before JmxApp, and checks for a zero exit code and the MBean's
 * registration. session and param build the XML these answers are made of.
 */
package com.fenvetra.example.jmx;

import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentKernel2;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.example.AgentRun;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The agent's JMX jobs, with the agent in front of the example's {@link JmxApp} and the controller stand-in.
 */
public class JmxJobsTest {

    /**
     * The example's JMX application with the agent's JMX service started as the kernel starts a service, its properties
     * set off: they are read under hidden (empty) names, so the one property turns app-server monitoring off among them.
     */
    public static class WithoutAppServerMonitoring {
        /**
         * Order matters here: registerEnabled records the service under "JmxService" before
         * startServices is given that same name, and notifyAllServicesStarted follows the start.
         * JmxApp runs only after both.
         */
        public static void main(String[] args) throws Exception {
            DefaultAgentKernel2 kernel = (DefaultAgentKernel2) JavaAgent.getInstance().getKernel();
            ((ServiceConfigRegistry) kernel.getConfigManager().getServiceBootstapInfo()).registerEnabled("JmxService",
                    JmxService.class.getName(), Collections.<String>emptySet(), Collections.<String>emptySet(),
                    new HashMap<String, String>(Collections.singletonMap("", "false")), null, null, null);
            kernel.getLifeCycleManager().startServices(Collections.singleton("JmxService"));
            kernel.getLifeCycleManager().notifyAllServicesStarted();
            JmxApp.main(args);
        }
    }

    /**
     * All four operations share sessionId 7, and opId tells them apart; params is appended as raw
     * XML inside the argument.
     */
    private static String session(int opId, String operation, String params) {
        return "<argument name=\"transientEvent\"><param name=\"sessionId\" value=\"7\"/><param name=\"opId\" value=\"" + opId
                + "\"/><param name=\"sessionType\" value=\"JMX\"/><param name=\"operation\" value=\"" + operation + "\"/>"
                + params + "</argument>";
    }

    /**
     * Nothing is escaped, so neither name nor value may contain a double quote or '<'.
     */
    private static String param(String name, String value) {
        return "<param name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    @Test
    public void jmxSessionListsDomainsQueriesSetsAndInvokesTheExampleMBean() throws Exception {
        try (AgentRun run = new AgentRun()) {
            // the query's pattern carries the domain's separator: the agent joins domain and pattern with a hidden string
            run.controller.answer("events", session(1, "GET_DOMAINS", "")
                    + session(2, "QUERY_MBEANS", param("domain", "com.fenvetra.example") + param("mbeanPattern", ":type=Inventory"))
                    + session(3, "SET_ATTRIBUTE", param("objectName", JmxApp.NAME) + param("attributeName", "Items") + param("value", "7"))
                    + session(4, "EXECUTE_OPERATION", param("objectName", JmxApp.NAME) + param("operationName", "restock")
                            + param("params", "5") + param("signature", "int")));
            run.start(JmxApp.class, Collections.<String>emptyList(), "200", "100");
            // Waits for the last operation's result. 12 is the 7 written by opId 3 plus the 5
            // passed to restock.
            assertTrue(run.controllerOutput(), run.controllerPrinted("result0=ok: 12", 30));
            String out = run.controllerOutput();
            // [^]]* stops at the list's closing bracket, so the example domain must appear inside
            // the GET_DOMAINS result itself and not elsewhere in the output.
            assertTrue(out, out.matches("(?s).*operation=GET_DOMAINS, result0=domains\\[[^]]*com\\.fenvetra\\.example.*"));
            // \S* accepts whatever separator the agent puts between the domain and the pattern,
            // provided it holds no whitespace.
            assertTrue(out, out.matches("(?s).*operation=QUERY_MBEANS, result0=com\\.fenvetra\\.example\\S*type=Inventory\\[Capacity=100, Items=50\\] operations \\[restock\\].*"));
            assertTrue(out, out.contains("operation=SET_ATTRIBUTE, result0=ok: "));
        }
    }

    @Test
    public void theJmxServiceStartsWithAppServerMonitoringOff() throws Exception {
        try (AgentRun run = new AgentRun()) {
            // "3" and "100" are passed to JmxApp; waitFor returns the child's exit code, which
            // must be 0.
            run.start(WithoutAppServerMonitoring.class, Collections.<String>emptyList(), "3", "100");
            int exit = run.waitFor(60);
            assertEquals(run.applicationOutput(), 0, exit);
            assertTrue(run.applicationOutput(), run.applicationOutput().contains("registered " + JmxApp.NAME));
        }
    }
}
