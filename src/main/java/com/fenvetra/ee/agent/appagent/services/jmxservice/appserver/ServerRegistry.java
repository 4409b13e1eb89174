/*
 * Lists the JVM's MBean servers, the platform server first and those found through
 * MBeanServerFactory after it, and builds a map from each MBean domain to the servers that hold
 * it. getServerMap calls getServers anew on each call, so each map reflects the servers present at
 * that moment.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * Finds the MBean servers of this JVM (the platform's and every registered one) and maps each
 * MBean domain to the servers that hold it.
 */
public class ServerRegistry {

    private final AgentLogger logger;

    private final String appName;

    public ServerRegistry(AgentLogger logger, String appName) {
        this.logger = logger;
        this.appName = appName;
    }

    public List<MBeanServer> getServers() {
        List<MBeanServer> servers = new ArrayList<MBeanServer>();
        servers.add(ManagementFactory.getPlatformMBeanServer());
        try {
            for (MBeanServer server : MBeanServerFactory.findMBeanServer(null)) {
                // The platform server can also be returned by findMBeanServer; contains relies on
                // equals, so it is listed only once.
                if (!servers.contains(server)) {
                    servers.add(server);
                }
            }
        } catch (SecurityException e) {
            // If the lookup is denied by a SecurityException, the error is logged and the servers
            // added so far are returned, which always include the platform server.
            logger.error(appName, e);
        }
        return servers;
    }

    public Map<String, Set<MBeanServer>> getServerMap() {
        Map<String, Set<MBeanServer>> map = new HashMap<String, Set<MBeanServer>>();
        for (MBeanServer server : getServers()) {
            for (String domain : server.getDomains()) {
                Set<MBeanServer> set = map.get(domain);
                if (set == null) {
                    // A LinkedHashSet keeps servers in getServers order and drops repeats; a
                    // domain present in two servers, such as JMImplementation, maps to both.
                    set = new LinkedHashSet<MBeanServer>();
                    map.put(domain, set);
                }
                set.add(server);
            }
        }
        return map;
    }
}
