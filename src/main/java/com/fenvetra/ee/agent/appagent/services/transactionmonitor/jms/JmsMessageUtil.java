package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * Names the object that an entry or a call is invoked on: the EJB calls and the invoked-object
 * naming of the transactions take it by the name of its class.
 */
public final class JmsMessageUtil {

    private JmsMessageUtil() {
    }

    public static String getObjectName(Object invokedObject) {
        return invokedObject.getClass().getName();
    }

    public static String getDescription(Object invokedObject) {
        return getObjectName(invokedObject);
    }
}
