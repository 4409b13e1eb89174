/*
 * Passes every call of the agent logger interface straight to the wrapped log4j logger, with no
 * filtering or formatting of its own. Subclasses such as the info adapter and the error handler
 * configuration reuse the logger field and can override single methods, for example sending debug
 * output to info level.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * An {@link AgentLogger} that writes to a log4j logger.
 */
public class Log4jAdapter implements AgentLogger {

    /**
     * Protected so that subclasses can call the log4j logger directly.
     */
    protected final Logger logger;

    public Log4jAdapter(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getName() {
        return logger.getName();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public void trace(String message) {
        logger.trace(message);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void debug(String message, Throwable t) {
        logger.debug(message, t);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Throwable t) {
        logger.info(message, t);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }

    /**
     * The log4j call takes the level first, so the arguments are reordered here.
     */
    public void log(Object message, Throwable t, Level level) {
        logger.log(level, message, t);
    }
}
