package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The details of the invocation that started a transaction, such as the web-service call of
 * an exit call's upstream tier, that a snapshot reports with its data collectors.
 */
public interface InvocationDetails {
}
