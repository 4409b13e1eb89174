package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.resolver.AgentOptions;
import com.fenvetra.ee.agent.resolver.NodeResolver;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings the configuration channel starts from: the controller's host and port from the
 * resolver, and this node's names from the resolver's options ({@code application}, {@code tier},
 * {@code node}), with the JVM's host and command line. Options named {@code property.<key>} are the
 * first values of the key/value config store. The user, runtime folder, controller info, account
 * and keys that the manager also hands in are not part of the channel's settings.
 */
public class ConfigSnapshot {
    public static final String PROPERTY_PREFIX = "property.";

    private final String controllerHost;
    private final int controllerPort;
    private final String applicationName;
    private final AgentOptions options;

    public ConfigSnapshot(String controllerHost, int controllerPort, String user, String applicationName,
                          String runtimeDir, String controllerInfo, String accountName, AgentOptions options,
                          String[] keys) {
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.applicationName = applicationName;
        this.options = options;
    }

    public String getControllerHost() {
        return controllerHost;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    /** @return this host's name and the JVM's process, which tell this node from others on the host */
    public String getUniqueHostInformation() {
        return getDefaultNodeName() + ":" + ManagementFactory.getRuntimeMXBean().getName();
    }

    public String[] getCommandLineArgs() {
        String command = System.getProperty("sun.java.command");
        return command == null ? new String[0] : command.split(" ");
    }

    public String getDefaultNodeName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public String getApplicationNameOverride() {
        return option("application.override");
    }

    public String getComponentNameOverride() {
        return option("tier.override");
    }

    public NodeResolver getApplicationResolver() {
        String application = option("application");
        String tier = option("tier");
        return new NodeResolver(application != null ? application : applicationName, tier, option("node"), tier == null);
    }

    public Map<String, String> getInitialProperties() {
        Map<String, String> properties = new HashMap<String, String>();
        if (options != null) {
            for (Map.Entry<String, String> e : options.getOptions().entrySet()) {
                if (e.getKey().startsWith(PROPERTY_PREFIX)) {
                    properties.put(e.getKey().substring(PROPERTY_PREFIX.length()), e.getValue());
                }
            }
        }
        return properties;
    }

    private String option(String name) {
        return options == null ? null : options.getOption(name);
    }
}
