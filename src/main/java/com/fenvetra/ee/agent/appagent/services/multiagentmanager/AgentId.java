package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Names one agent that the multi-agent manager runs: application, tier, node, controller and account.
 * Its string form, {@code app|tier|node|host|port|account}, is read back by {@link #parse}; the account
 * key is never part of it, nor of equality.
 */
public class AgentId {

    private static final String SEPARATOR = "|";

    private final String applicationName;
    private final String componentName;
    private final String nodeName;
    private final String controllerHost;
    private final int controllerPort;
    private final String accountName;
    private final String accountKey;

    public AgentId(String applicationName, String componentName, String nodeName, String controllerHost,
                   int controllerPort, String accountName, String accountKey) {
        this.applicationName = applicationName;
        this.componentName = componentName;
        this.nodeName = nodeName;
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.accountName = accountName;
        this.accountKey = accountKey;
    }

    /**
     * @throws IllegalArgumentException if the text is not the string form of an agent id
     */
    public static AgentId parse(String text) {
        String[] parts = text.split("\\|", -1);
        if (parts.length != 6) {
            throw new IllegalArgumentException("Not an agent id: " + text);
        }
        return new AgentId(parts[0], parts[1], parts[2], parts[3], Integer.parseInt(parts[4]), parts[5], null);
    }

    @Override
    public String toString() {
        return applicationName + SEPARATOR + componentName + SEPARATOR + nodeName + SEPARATOR + controllerHost
                + SEPARATOR + controllerPort + SEPARATOR + accountName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AgentId && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
