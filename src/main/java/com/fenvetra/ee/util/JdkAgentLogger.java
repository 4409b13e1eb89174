/*
 * Adapts the agent's logging calls to a java.util.logging logger. trace goes to FINEST, debug to
 * FINE, info to INFO, warn to WARNING and error to SEVERE. The enabled checks ask the JDK logger,
 * so callers can skip building messages it would drop.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Level;

import java.util.logging.Logger;

/**
 * An {@link AgentLogger} that writes to a java.util.logging logger, for code that runs without
 * the agent's log4j.
 */
public class JdkAgentLogger implements AgentLogger {

    private final Logger logger;

    public JdkAgentLogger(Logger logger) {
        this.logger = logger;
    }

    public String getName() {
        return logger.getName();
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(java.util.logging.Level.FINEST);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(java.util.logging.Level.FINE);
    }

    public void trace(String message) {
        logger.finest(message);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void debug(String message, Throwable t) {
        logger.log(java.util.logging.Level.FINE, message, t);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable t) {
        logger.log(java.util.logging.Level.WARNING, message, t);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable t) {
        logger.log(java.util.logging.Level.SEVERE, message, t);
    }

    public void log(Object message, Throwable t, Level level) {
        // Log4j levels are mapped by threshold, highest first: ERROR and above give SEVERE, WARN
        // gives WARNING and INFO gives INFO. Anything lower, TRACE included, gives FINE rather
        // than the FINEST that trace() uses. For example, WARN fails the ERROR test and passes the
        // WARN test, giving WARNING.
        java.util.logging.Level jdk = level.isGreaterOrEqual(Level.ERROR) ? java.util.logging.Level.SEVERE
                : level.isGreaterOrEqual(Level.WARN) ? java.util.logging.Level.WARNING
                : level.isGreaterOrEqual(Level.INFO) ? java.util.logging.Level.INFO : java.util.logging.Level.FINE;
        // String.valueOf turns a null message into "null".
        logger.log(jdk, String.valueOf(message), t);
    }
}
