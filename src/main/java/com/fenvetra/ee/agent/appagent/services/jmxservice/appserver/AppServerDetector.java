/*
 * Gathers the JVM's MBean servers grouped by domain through ServerRegistry, and records the
 * implementation version reported by the first of them whose delegate MBean answers.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.kernel.OperationCall;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;

/**
 * Finds the MBean servers of the JVM, by MBean domain, and the version of the server that holds
 * them.
 */
public class AppServerDetector {

    private final AgentLogger logger;

    private String serverVersion;

    public AppServerDetector(AgentLogger logger, OperationCall environment) {
        this.logger = logger;
    }

    public Map<String, Set<MBeanServer>> detectServers() {
        ServerRegistry registry = new ServerRegistry(logger, null);
        for (MBeanServer server : registry.getServers()) {
            try {
                // Servers are tried in ServerRegistry order, the platform server first; the loop
                // stops at the first success, a failing server is logged and the next one tried,
                // and if none answers serverVersion keeps its earlier value.
                serverVersion = (String) server.getAttribute(MBeanServerDelegate.DELEGATE_NAME, "ImplementationVersion");
                break;
            } catch (Exception e) {
                logger.error(String.valueOf(server), e);
            }
        }
        return registry.getServerMap();
    }

    public String getServerVersion() {
        return serverVersion;
    }
}
