package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;

/**
 * The object monitor as the kernel sees it: a service that the kernel switches off and on with the
 * other hot-switchable services.
 */
public interface ObjectMonitorListener extends Service {
}
