package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;

/**
 * The state of the node's registration: whether the next registration is a full one (with the
 * JVM's system information) and the controller's ticket to register again elsewhere.
 */
public interface ConfigurationContext {
    ReregisterNodeTicket getReregisterNodeTicket();

    boolean isFullRegistration();

    void setReregistering(boolean reregistering);
}
