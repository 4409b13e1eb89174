package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * A bounded cache of names, keyed by class name.
 */
public interface StringCache {
    String lookup(String input);

    boolean store(String classname, String value);
}
