package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A JMS message of a kind with no wrapper of its own (object and plain messages), and the base of
 * the text, bytes and map wrappers: the message, the producer or consumer it passed through and the
 * operation that moved it. As the message that a listener receives, it is the listener's entry context.
 */
public class ExitCallBase extends JmsTransactionContext {
    private Object endpoint;
    private String operation;

    /** Takes the message that a JMS call returned, the object it was called on and the method name. */
    public void populate(Object returnValue, Object invokedObject, String methodName, Logger logger) {
        reset();
        this.endpoint = invokedObject;
        this.operation = methodName;
        if (returnValue != null && JmsReflectionUtil.isJmsMessage(returnValue)) {
            this.message = returnValue;
        } else if (logger.isDebugEnabled()) {
            logger.debug(methodName + " returned no JMS message: " + returnValue);
        }
    }

    public String getOperation() {
        return operation;
    }

    public JmsMessageContext getMessageContext() {
        return this;
    }

    @Override
    protected void populate() {
        if (endpoint == null) {
            super.populate();
            return;
        }
        JmsReflectionUtil.resolveDestination(endpoint, message, headers, null, null);
    }

    @Override
    public void reset() {
        endpoint = null;
        operation = null;
        super.reset();
    }
}
