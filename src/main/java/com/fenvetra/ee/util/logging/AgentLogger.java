package com.fenvetra.ee.util.logging;

import com.fenvetra.util.org.apache.log4j.Level;

/**
 * The logger that utilities and request classes write to, whatever logging system backs it.
 */
public interface AgentLogger {

    String getName();

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    void trace(String message);

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    /** Logs at the given level. */
    void log(Object message, Throwable t, Level level);
}
