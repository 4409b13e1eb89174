package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The queries of the {@link MBeanConsole}: the MBeans of a server that match an object-name pattern,
 * each with the value of an attribute when one is named.
 */
class MBeanQueries {

    private MBeanQueries() {
    }

    static void runCommand(MBeanServer server, String pattern, String attribute) throws Exception {
        for (ObjectName name : server.queryNames(new ObjectName(pattern), null)) {
            if (attribute.length() == 0) {
                System.out.println(name);
            } else {
                System.out.println(name + " " + attribute + "=" + server.getAttribute(name, attribute));
            }
        }
    }

    static void runCommandOnAll(Set<MBeanServer> servers, String pattern, String attribute) throws Exception {
        for (MBeanServer server : servers) {
            runCommand(server, pattern, attribute);
        }
    }
}
