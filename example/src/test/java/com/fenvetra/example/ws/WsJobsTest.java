package com.fenvetra.example.ws;

import com.fenvetra.example.AgentRun;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The web-service entry under the agent, as far as it goes in this build: the web-service entry delegate takes its
 * definitions, starts, and its registrars hand the engine the bindings of the SOAP (CXF, Axis, JAX-WS, Spring-WS...),
 * JAX-RS and web-service exit interceptors. The classes and methods those bindings name are hidden literals (empty),
 * so no class of a CXF or Jersey host matches them and no web-service call becomes a business transaction.
 */
public class WsJobsTest {

    @Test
    public void webServiceEntryDelegateStartsAndBindsItsInterceptors() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.start(WsMain.class, Collections.<String>emptyList());
            assertEquals(0, run.waitFor(30));
            String out = run.applicationOutput();
            assertTrue(out, out.contains("web-service delegate started: true"));
            for (String interceptor : new String[] {"CxfServiceInterceptor", "CxfEndpointInterceptor", "JaxRsServiceListener",
                    "ServletEUMInterceptor", "JaxWsRiServiceInterceptor", "AxisServiceInterceptorInfo", "SoapClientInterceptor",
                    "WebServiceExitPoint", "ServiceInvocationInterceptor"}) {
                assertTrue(out, out.matches("(?s).*bound: \\[[^]]*\\b" + interceptor + "\\b.*"));
            }
        }
    }
}
