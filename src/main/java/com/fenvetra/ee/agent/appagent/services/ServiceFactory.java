package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;

/**
 * Creates a service of the agent under its name.
 */
interface ServiceFactory {
    Service createService(ServiceDefaults serviceDefaults);

    String getName();
}
