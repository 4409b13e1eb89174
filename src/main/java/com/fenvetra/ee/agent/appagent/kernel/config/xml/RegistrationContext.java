package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.ServiceKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.events.AgentEventData;

/**
 * The registration of the channel's node: registered or not, whether the next registration is a
 * full one, and the state of the channel, which becomes {@link InitializedState} once the node is
 * registered and its configuration has been received.
 */
class RegistrationContext implements ConfigurationContext {
    /** A state of the channel, entered when the controller's configuration is received. */
    abstract static class State {
        abstract void enter(RegistrationContext context);
    }

    private final AppAgentConfiguration channel;
    private volatile State currentState = new State() {
        void enter(RegistrationContext context) {
            if (context.isRegistered()) {
                context.currentState = new InitializedState();
            }
        }
    };
    private volatile LifeCycleManager lifeCycleManager;
    private volatile boolean registered;
    private volatile boolean fullRegistration = true;
    private volatile boolean reregistering;
    private volatile boolean shutdown;

    RegistrationContext(AppAgentConfiguration channel) {
        this.channel = channel;
    }

    /** Registers the node with the controller; true when it is registered. */
    synchronized boolean register() {
        if (!registered && !shutdown) {
            registered = channel.registerNode(this);
            if (registered) {
                fullRegistration = false;
            }
        }
        return registered;
    }

    boolean isRegistered() {
        return registered;
    }

    /** Makes the node register again, fully, at the next poll. */
    void setReregister(boolean reregister) {
        if (reregister) {
            registered = false;
            fullRegistration = true;
        }
    }

    public void setReregistering(boolean reregistering) {
        this.reregistering = reregistering;
    }

    public boolean isFullRegistration() {
        return fullRegistration || reregistering;
    }

    public ReregisterNodeTicket getReregisterNodeTicket() {
        return null;
    }

    /** @return true when the controller is to name the node, which has no name of its own */
    boolean isDynamicNodeNaming() {
        return channel.getComponentNodeName() == null;
    }

    AppAgentConfiguration getAgentConfig() {
        return channel;
    }

    State getCurrentState() {
        return currentState;
    }

    void setLifeCycleManager(LifeCycleManager lifeCycleManager) {
        this.lifeCycleManager = lifeCycleManager;
    }

    boolean isShutdown() {
        return shutdown;
    }

    void shutdown() {
        shutdown = true;
    }

    /** Posts the event with the kernel's event service. */
    void sendEvent(AgentEventData event) {
        if (lifeCycleManager instanceof ServiceKernel) {
            ((ServiceKernel) lifeCycleManager).getConfigChannel().getEventService().postEvent(event);
        }
    }
}
