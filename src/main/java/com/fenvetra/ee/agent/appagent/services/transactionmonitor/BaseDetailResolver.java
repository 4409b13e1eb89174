package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The base of the resolvers that derive a name or detail of a business transaction from the
 * entry point of its intercepted call.
 */
public abstract class BaseDetailResolver {
}
