package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.CommonServices;

/**
 * The kernel's common services as the snapshot code is handed them: the event service through
 * which diagnostic-session events reach the controller.
 */
public interface AgentKernel {
    CommonServices getEventService();
}
