package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * An MBean that a dynamic service (or the dynamic service manager itself) registers through a
 * {@link ServiceMBeanHost}: an object with a management interface of its own.
 */
public interface IDynamicMBeanBase {
}
