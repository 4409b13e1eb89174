package com.fenvetra.stubs.appserver;

import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Stand-in for the application server's admin client (a product that cannot be had here), as the
 * JMX config generator tool loads it by name: the connection-property keys as static fields, a
 * static factory that takes the connection properties, and the MBean queries, attribute reads and
 * operation calls of the remote server. Instead of a remote server it serves its own MBean server,
 * which holds one stand-in server MBean.
 */
public class AdminConnection {

    public static final String CONNECTOR_HOST = "host";
    public static final String CONNECTOR_PORT = "port";
    public static final String CONNECTOR_TYPE = "type";
    public static final String CONNECTOR_TYPE_LOCAL = "local";
    public static final String CONNECTOR_SECURITY_ENABLED = "securityEnabled";
    public static final String KEY_STORE = "keyStore";
    public static final String TRUST_STORE = "trustStore";

    /** Name of the stand-in server MBean. */
    public static final String SERVER_MBEAN = "appserver:type=Server,name=server1";

    private final MBeanServer server;

    private final Properties properties;

    private AdminConnection(Properties properties) throws Exception {
        this.properties = properties;
        this.server = MBeanServerFactory.newMBeanServer();
        server.registerMBean(new Server(properties.getProperty(CONNECTOR_HOST)), new ObjectName(SERVER_MBEAN));
    }

    /** Opens a connection with the given connection properties. */
    public static AdminConnection connect(Properties properties) throws Exception {
        return new AdminConnection(properties);
    }

    public Properties getProperties() {
        return properties;
    }

    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
        return server.queryNames(name, query);
    }

    public Object getAttribute(ObjectName name, String attribute) throws Exception {
        return server.getAttribute(name, attribute);
    }

    public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception {
        return server.invoke(name, operation, params, signature);
    }

    /** The management interface of the stand-in server MBean. */
    public interface ServerMBean {

        String getName();

        String getServerVersion();

        String[] getStatisticNames();
    }

    /** The stand-in server MBean: its name, a version and the names of its statistics. */
    public static class Server implements ServerMBean {

        private final String name;

        public Server(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getServerVersion() {
            return "1.0";
        }

        public String[] getStatisticNames() {
            return new String[] {"poolSize", "activeCount"};
        }
    }
}
