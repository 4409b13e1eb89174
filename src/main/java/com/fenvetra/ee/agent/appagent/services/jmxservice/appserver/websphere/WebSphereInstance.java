package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

/**
 * The app server instance that the agent runs in, as the JMX service's properties name it:
 * its name, node and cell, and optionally its install path and version.
 */
public class WebSphereInstance {

    private final String name;
    private final String node;
    private final String cell;
    private final String installPath;
    private final String version;

    public WebSphereInstance(String name, String node, String cell, String installPath, String version) {
        this.name = name;
        this.node = node;
        this.cell = cell;
        this.installPath = installPath;
        this.version = version;
    }

    @Override
    public String toString() {
        return name + '/' + node + '/' + cell + (installPath == null ? "" : " " + installPath)
            + (version == null ? "" : " " + version);
    }
}
