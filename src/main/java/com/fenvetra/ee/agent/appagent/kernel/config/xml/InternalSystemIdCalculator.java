package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.rest.controller.request.NodeRegistration;

/**
 * The configuration channel as the holder of the node's ids: a config poll's answer may assign
 * them anew.
 */
public interface InternalSystemIdCalculator {
    void updateRegistration(NodeRegistration registration);
}
