package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;

/**
 * Base of the JMX kernel service: the kernel finds the service by this type.
 */
public abstract class JmxServiceBase implements Service {
}
