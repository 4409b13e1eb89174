package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/**
 * The destination of a JMS message: its type (queue or topic), its name and the name to display.
 */
public class DestinationInfo {
    /** Returned where the destination could not be read. */
    public static final DestinationInfo UNRESOLVED = new DestinationInfo();

    private MessageDestinationType type;
    private String displayName;
    private String name;

    public DestinationInfo set(MessageDestinationType type, String displayName, String name) {
        this.type = type;
        this.displayName = displayName;
        this.name = name;
        return this;
    }

    public void clear() {
        set(null, null, null);
    }

    public MessageDestinationType getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return type + " " + name;
    }
}
