package com.fenvetra.protocol;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;

/** Base of an agent service that the kernel loads and starts. */
public abstract class BaseAgentService implements Service {
}
