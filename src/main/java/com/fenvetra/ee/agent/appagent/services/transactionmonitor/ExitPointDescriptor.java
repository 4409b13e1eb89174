package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Marks an exit call that is described by a configured exit-point definition.
 */
public interface ExitPointDescriptor {
}
