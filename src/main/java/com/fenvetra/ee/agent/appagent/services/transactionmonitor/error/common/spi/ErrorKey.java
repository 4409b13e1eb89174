package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * The identity of an error, by which equal errors are counted as one.
 */
public interface ErrorKey {
}
