package com.fenvetra.example.kernel;

import com.fenvetra.example.AgentRun;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * DefaultAgentKernel as the kernel delegate, with the agent in front of a main: the transaction monitor takes its
 * servlet, EJB, POJO, Struts, JMS, Spring, web-service and binary-remoting entry delegates and its JDBC, HTTP, JMS,
 * RMI, MQ, Thrift, RabbitMQ, network and WebSocket exit delegates from it. The monitor's own start stops at the
 * binary-remoting delegate (a hidden literal, see KernelMain); started as the monitor would start them, the servlet
 * entry and the JDBC exit delegate do their first work, the JDBC delegate binding its statement interceptors.
 */
public class KernelJobsTest {

    @Test
    public void defaultKernelCreatesTheDelegatesAndTheJdbcDelegateBindsItsInterceptors() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.start(KernelMain.class, Collections.<String>emptyList());
            assertEquals(0, run.waitFor(30));
            String out = run.applicationOutput();
            for (String delegate : new String[] {"ServletMonitorConfigurator2", "EjbEntryPointDelegate", "PojoTransactionMonitorService",
                    "JdbcMonitorService2", "HttpTransactionMonitor", "RmiExitCallConfigurator", "WebSocketExitPointDelegate"}) {
                assertTrue(out, out.matches("(?s).*delegates: \\[[^]]*\\b" + delegate + "\\b.*"));
            }
            assertTrue(out, out.contains("SERVLET delegate started"));
            assertTrue(out, out.contains("JDBC delegate started"));
            for (String interceptor : new String[] {"jdbc.JdbcGetConnectionInterceptor", "jdbc.PrepareInterceptor",
                    "jdbc.PreparedStatementInterceptor", "jdbc.JdbcStatementInterceptor", "jdbc.QueryInterceptor"}) {
                assertTrue(out, out.matches("(?s).*bound: \\[[^]]*\\b" + interceptor + "\\b.*"));
            }
        }
    }
}
