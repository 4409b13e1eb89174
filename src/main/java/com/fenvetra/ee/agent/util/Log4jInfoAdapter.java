package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A {@link Log4jAdapter} whose debug output is written at info level, for reports that are
 * wanted in the log without debug logging.
 */
public class Log4jInfoAdapter extends Log4jAdapter {

    public Log4jInfoAdapter(Logger logger) {
        super(logger);
    }

    public boolean isDebugEnabled() {
        return logger.isInfoEnabled();
    }

    public void debug(String message) {
        logger.info(message);
    }

    public void debug(String message, Throwable t) {
        logger.info(message, t);
    }
}
