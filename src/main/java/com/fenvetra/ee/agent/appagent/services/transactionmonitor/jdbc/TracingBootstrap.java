package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;

/**
 * The JDBC tracing that the service's tracing properties switch on: each class that implements a
 * JDBC interface is printed to the console as it loads.
 */
final class TracingBootstrap {

    private static final String JDBC_PACKAGE = "java.sql.";

    private TracingBootstrap() {
    }

    static void install(AgentContext context) {
        context.getBindingRegistry().addCallKey(new CallKey(new CallSite() {
            public boolean matches(ClassEvent event) {
                for (String name : event.getInterfaceNames()) {
                    if (name.startsWith(JDBC_PACKAGE)) {
                        return true;
                    }
                }
                return false;
            }
        }, new ConsoleTraceListener()));
    }
}
