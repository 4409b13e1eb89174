package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/**
 * The exit call of one JMS send or publish: the provider and the destination that the JMS exit
 * interceptor reads from the producer.
 */
public class ExitCallContext extends ExitCall {
    private final DestinationInfo destination = new DestinationInfo();
    private String provider;
    private boolean populated;

    public ExitCallContext(AbstractExitCallInterceptor interceptor) {
        super(interceptor);
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getVendor() {
        return provider;
    }

    public String getVendorName() {
        return getVendor();
    }

    public void setDestinationType(MessageDestinationType type) {
        destination.set(type, destination.getDisplayName(), destination.getName());
        populated = true;
    }

    public MessageDestinationType getDestinationType() {
        return destination.getType();
    }

    public void setDestinationName(String name) {
        destination.set(destination.getType(), name, name);
        populated = true;
    }

    public String getDestinationName() {
        return destination.getName();
    }

    /** Sets the name shown for the destination, keeping the name it was read under. */
    public void updateDestinationName(String displayName) {
        destination.set(destination.getType(), displayName, destination.getName());
    }

    /** The destination as the snapshot shows it, or null until it has been read. */
    public String getDestinationDetail() {
        return populated ? destination.toString() : null;
    }
}
