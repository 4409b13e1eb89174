package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.DynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The MBeans of the dynamic services on the platform MBean server, and the server that holds a named
 * MBean for the service command files.
 */
class AttributeConnector {
    private static final Logger logger = Logger.getLogger(AttributeConnector.class);

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final Set<ObjectName> registered = new ConcurrentSkipListSet<ObjectName>();

    /** @return the name the MBean was registered under, or null when it could not be registered */
    ObjectName register(IDynamicMBeanBase dynamicMBean, ObjectName objName, DynamicService dynamicService) {
        try {
            ObjectName name = server.registerMBean(dynamicMBean, objName).getObjectName();
            registered.add(name);
            return name;
        } catch (Exception e) {
            logger.debug("Cannot register the MBean " + objName + " of " + dynamicService + ": " + e);
            return null;
        }
    }

    void unregister(ObjectName objName) {
        try {
            registered.remove(objName);
            server.unregisterMBean(objName);
        } catch (Exception e) {
            logger.debug("Cannot unregister the MBean " + objName + ": " + e);
        }
    }

    String[] getDomainNames() {
        return server.getDomains();
    }

    /** @return the names of the MBeans registered here, comma separated */
    String getObjectNames() {
        StringBuilder sb = new StringBuilder();
        for (ObjectName name : registered) {
            sb.append(sb.length() == 0 ? "" : ",").append(name);
        }
        return sb.toString();
    }

    /** @return the MBean server that holds the named MBean, or null */
    MBeanServer findServer(ObjectName name) {
        return server.isRegistered(name) ? server : null;
    }
}
