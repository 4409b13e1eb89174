package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsReflectionUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Reads and writes the correlation header of a webMethods broker event: a string field of the event,
 * under the name that JMS messages carry the header under.
 */
public class WebMethodsCorrelationHelper {

    private static final Class<?>[] STRING_ARG = new Class<?>[] { String.class };
    private static final Class<?>[] TWO_STRING_ARGS = new Class<?>[] { String.class, String.class };

    /** The event's correlation header, or null when it has none or can't be read. */
    public static String readCorrelationHeader(Logger logger, Object event) {
        if (event == null) {
            return null;
        }
        try {
            Object value = ReflectionUtil.invoke(event, "getStringField", STRING_ARG,
                    new Object[] { JmsReflectionUtil.getCorrelationPropertyName() });
            return value == null ? null : value.toString();
        } catch (RuntimeException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
            return null;
        }
    }

    /** Sets the event's correlation header; an event that takes no string field is left as it is. */
    public static void writeCorrelationHeader(Logger logger, Object event, String header) {
        if (event == null || header == null) {
            return;
        }
        try {
            ReflectionUtil.invoke(event, "setStringField", TWO_STRING_ARGS,
                    new Object[] { JmsReflectionUtil.getCorrelationPropertyName(), header });
        } catch (RuntimeException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
        }
    }
}
